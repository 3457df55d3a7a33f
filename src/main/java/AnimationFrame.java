import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class AnimationFrame{
	public Resource[]sprites;
	public short[]offsetX,offsetY,flags;

	public final void readFrom(DataInputStream in) throws IOException{
		in.readShort();
		int size=in.read();
		this.sprites=new Resource[size];
		this.offsetX=new short[size];
		this.offsetY=new short[size];
		this.flags=new short[size];
		for(int i=0;i<size;++i){
			this.offsetX[i]=in.readShort();
			this.offsetY[i]=in.readShort();
			this.flags[i]=in.readShort();
			this.sprites[i]=Resource.getResource(getSpriteId(i));
			if((this.sprites[i]!=null)&&((this.sprites[i] instanceof PngImage))){
				PngImage rle=(PngImage)this.sprites[i];
				if((rle.type==1)||(rle.type==6)){
					rle.getImage();
				}else if(rle.type==5){
					if(rle.source!=null)
						rle.source.getFrame(getSlot(i));
				}else if(rle.type==13){
					rle.getFrame(getSlot(i));
				}
			}
		}
	}

	public final void drawSprites(Graphics g,int x,int y,int width,int height,int resId,int colour){
		for(int j=0;j<this.sprites.length;++j){
			if(this.sprites[j]==null)
				this.sprites[j]=Resource.getResource(getSpriteId(j));
			if((this.sprites[j]!=null)&&((this.sprites[j] instanceof PngImage))){
				int slot=getSlot(j);
				if((((PngImage)this.sprites[j]).type==13)&&(resId!=-1)&&(resId<=((PngImage)this.sprites[j]).frameCount))
					slot=resId;
				short[]info=((PngImage)this.sprites[j]).getRegion(getPaletteIndex(j));
				int drawX=transformPoint(info,getFrame(j),getLayer(j),width,height,getTransform(j),colour)[0];
				int drawY=transformPoint(info,getFrame(j),getLayer(j),width,height,getTransform(j),colour)[1];
				int drawT=transformPoint(info,getFrame(j),getLayer(j),width,height,getTransform(j),colour)[2];
				((PngImage)this.sprites[j]).drawRegion(g,x+drawX,y+drawY,slot,getPaletteIndex(j),drawT);
			}
		}
	}

	// Low 13 bits hold the sprite id, the top 3 bits the transform
	public final int getSpriteId(int i){
		return (short)(this.offsetX[i]&0x1FFF);
	}

	// Mirrors the position inside the frame and remaps the transform for mode 2 (horizontal), 1 (vertical) or 3 (both)
	public final int[]transformPoint(short[]info,int frame,int layer,int imgWidth,int imgHeight,int resId,int colour){
		int drawT=resId;
		int drawX=frame;
		int drawY=layer;
		int width=info[2];
		int height=info[3];
		int shiftX=0;
		int shiftY=0;
		
		if(colour==2){
			shiftX=1;
			if(drawT==0) drawT=2;
			else if(drawT==2) drawT=0;
			else if(drawT==1) drawT=3;
			else if(drawT==3) drawT=1;
		}else if(colour==1) {
			shiftY=1;
			if(drawT==0) drawT=1;
			else if(drawT==1) drawT=0;
			else if(drawT==2) drawT=3;
			else if(drawT==3) drawT=2;
		}else if(colour==3){
			shiftX=1;
			shiftY=1;
			if(drawT==0) drawT=3;
			else if(drawT==1) drawT=2;
			else if(drawT==2) drawT=1;
			else if(drawT==3) drawT=0;
		}
		if(shiftX==1) drawX=imgWidth-drawX-width;
		if(shiftY==1) drawY=imgHeight-drawY-height;
		
	    return new int[]{drawX, drawY, drawT};
	  }

	public final int getTransform(int i){
		return this.offsetX[i]>>13;
	}
	public final int getFrame(int i){
		return (short)(this.offsetY[i]&0x1FF);
	}
	public final int getLayer(int i){
		return this.flags[i]&0x1FF;
	}
	// Upper bits of offsetY; 63 means no slot
	public final int getSlot(int i){
		short slot=(short)(this.offsetY[i]>>>9);
		if(slot==63)
			return -1;
		return slot;
	}

	public final int getPaletteIndex(int i){
		return this.flags[i]>>9;
	}
}
