/*
 * Decodes one animation frame as a list of sprite placements and draws them. readFrom reads each
 * placement as three packed shorts and resolves its sprite resource; drawSprites unpacks position,
 * slot, region and transform, mirrors them inside the frame box through transformPoint and draws
 * the region.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class AnimationFrame{
	public Resource[]sprites;
	/**
	 * Parallel arrays indexed by placement; packedX and packedY keep a 9-bit coordinate in their
	 * low bits and a slot or region index above it.
	 */
	public short[]packedIds,packedX,packedY;

	public final void readFrom(DataInputStream in) throws IOException{
		// A leading short is read and discarded; the placement count is one unsigned byte, so at
		// most 255.
		in.readShort();
		int size=in.read();
		this.sprites=new Resource[size];
		this.packedIds=new short[size];
		this.packedX=new short[size];
		this.packedY=new short[size];
		for(int i=0;i<size;++i){
			this.packedIds[i]=in.readShort();
			this.packedX[i]=in.readShort();
			this.packedY[i]=in.readShort();
			this.sprites[i]=Resource.getResource(getSpriteId(i));
			// At load time, image types 1 and 6 request the whole image, and types 5 and 13
			// request the frame for this placement's slot; other resources wait until drawing.
			if((this.sprites[i]!=null)&&((this.sprites[i] instanceof PngImage))){
				PngImage image=(PngImage)this.sprites[i];
				if((image.type==1)||(image.type==6)){
					image.getImage();
				}else if(image.type==5){
					if(image.source!=null)
						image.source.getFrame(getSlot(i));
				}else if(image.type==13){
					image.getFrame(getSlot(i));
				}
			}
		}
	}

	public final void drawSprites(Graphics g,int x,int y,int width,int height,int frameOverride,int mirror){
		for(int j=0;j<this.sprites.length;++j){
			// A sprite that did not resolve during readFrom is looked up again on each draw until
			// it does.
			if(this.sprites[j]==null)
				this.sprites[j]=Resource.getResource(getSpriteId(j));
			if((this.sprites[j]!=null)&&((this.sprites[j] instanceof PngImage))){
				int slot=getSlot(j);
				if((((PngImage)this.sprites[j]).type==13)&&(frameOverride!=-1)&&(frameOverride<=((PngImage)this.sprites[j]).frameCount))
					slot=frameOverride;
				short[]info=((PngImage)this.sprites[j]).getRegion(getRegionIndex(j));
				int drawX=transformPoint(info,getX(j),getY(j),width,height,getTransform(j),mirror)[0];
				int drawY=transformPoint(info,getX(j),getY(j),width,height,getTransform(j),mirror)[1];
				int drawT=transformPoint(info,getX(j),getY(j),width,height,getTransform(j),mirror)[2];
				((PngImage)this.sprites[j]).drawRegion(g,x+drawX,y+drawY,slot,getRegionIndex(j),drawT);
			}
		}
	}

	// Low 13 bits hold the sprite id, the top 3 bits the transform
	public final int getSpriteId(int i){
		return this.packedIds[i]&0x1FFF;
	}

	// Mirrors the position inside the frame and remaps the transform for mode 2 (horizontal), 1 (vertical) or 3 (both)
	public final int[]transformPoint(short[]info,int x,int y,int frameWidth,int frameHeight,int transform,int mirror){
		int drawT=transform;
		int drawX=x;
		int drawY=y;
		int width=info[2];
		int height=info[3];
		int shiftX=0;
		int shiftY=0;
		
		if(mirror==2){
			shiftX=1;
			if(drawT==0) drawT=2;
			else if(drawT==2) drawT=0;
			else if(drawT==1) drawT=3;
			else if(drawT==3) drawT=1;
		}else if(mirror==1) {
			shiftY=1;
			if(drawT==0) drawT=1;
			else if(drawT==1) drawT=0;
			else if(drawT==2) drawT=3;
			else if(drawT==3) drawT=2;
		}else if(mirror==3){
			shiftX=1;
			shiftY=1;
			if(drawT==0) drawT=3;
			else if(drawT==1) drawT=2;
			else if(drawT==2) drawT=1;
			else if(drawT==3) drawT=0;
		}
		// Example: frame width 100, x 10, region width 30 and mirror 2 give drawX 100-10-30=60, so
		// the region ends 10 from the box's right edge.
		if(shiftX==1) drawX=frameWidth-drawX-width;
		if(shiftY==1) drawY=frameHeight-drawY-height;
		
	    return new int[]{drawX, drawY, drawT};
	  }

	public final int getTransform(int i){
		return this.packedIds[i]>>13;
	}
	public final int getX(int i){
		return this.packedX[i]&0x1FF;
	}
	public final int getY(int i){
		return this.packedY[i]&0x1FF;
	}
	// Upper bits of packedX; 63 means no slot
	public final int getSlot(int i){
		// Example: packedX 32276 is 63<<9 plus 20, so x is 20 and the slot is -1.
		short slot=(short)(this.packedX[i]>>>9);
		if(slot==63)
			return -1;
		return slot;
	}

	public final int getRegionIndex(int i){
		return this.packedY[i]>>9;
	}
}
