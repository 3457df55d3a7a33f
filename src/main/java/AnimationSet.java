/*
 * Holds animation groups read from one stream, each a list of AnimationFrame objects with its own
 * box size and anchor offset. drawFrame picks a group and frame, shifts the draw point back by the
 * group's offset and passes the box size on so mirroring stays inside that box. clearCache clears
 * every PngImage sprite of every frame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AnimationSet extends Resource{
	public Vector groups=new Vector();
	public short[]offsetX,offsetY,width,height;
	public short frameTime;

	public final void readFrom(DataInputStream in)throws IOException{
		this.groups.removeAllElements();
		this.frameTime=in.readShort();
		// Group and frame counts are signed bytes; each group holds frame count, width, height,
		// offset x, offset y, then its frames.
		byte size=in.readByte();
		this.offsetX=new short[size];
		this.offsetY=new short[size];
		this.width=new short[size];
		this.height=new short[size];
		for(int i=0;i<size;++i){
			Vector v=new Vector();
			byte amount=in.readByte();
			this.width[i]=in.readShort();
			this.height[i]=in.readShort();
			this.offsetX[i]=in.readShort();
			this.offsetY[i]=in.readShort();
			for(int j=0;j<amount;++j){
				AnimationFrame frame=new AnimationFrame();
				frame.readFrom(in);
				v.addElement(frame);
			}
			this.groups.addElement(v);
		}
	}
	public final void clearCache(){
		for(int i=0;i<this.groups.size();++i){
			Vector group=(Vector)this.groups.elementAt(i);
			for(int j=0;j<group.size();++j){
				AnimationFrame frame=(AnimationFrame)group.elementAt(j);
				for(int k=0;k<frame.sprites.length;++k)
					if((frame.sprites[k]!=null)&&((frame.sprites[k] instanceof PngImage)))
						((PngImage)frame.sprites[k]).clearCache();
			}
		}
	}
	/**
	 * Draws nothing; animations are drawn only through drawFrame.
	 */
	public final void draw(Graphics g,int x,int y,int mode){}
	public final void drawFrame(Graphics g,int x,int y,int frameOverride,int groupId,int frameId,int mirror){
		if((groupId<0)||(groupId>=this.groups.size()))
			return;
		Vector v=(Vector)this.groups.elementAt(groupId);
		// A frame index past the end draws nothing, while a negative one falls back to the first
		// frame.
		if(frameId>=v.size())
			return;
		if(frameId<0)
			frameId=0;
		AnimationFrame frame=(AnimationFrame)v.elementAt(frameId);
		frame.drawSprites(g,x-getOffsetX(groupId),y-getOffsetY(groupId),getWidth(groupId),getHeight(groupId),frameOverride,mirror);
	}

	public final short getOffsetX(int i){
		// Out-of-range indexes are clamped: with three groups, 5 reads group 2 and -1 reads group
		// 0, as in the other size getters.
		if(i<0)
			i=0;
		if(i>this.offsetX.length-1)
			i=this.offsetX.length-1;
		return this.offsetX[i];
	}
	public final short getOffsetY(int i){
		if(i<0)
			i=0;
		if(i>this.offsetY.length-1)
			i=this.offsetY.length-1;
		return this.offsetY[i];
	}
	public final int getGroupSize(int i){
		// Returns -1 for an unknown group instead of clamping.
		if((i<0)||(i>=this.groups.size()))
			return -1;
		Vector v=(Vector)this.groups.elementAt(i);
		return v.size();
	}
	public final int getWidth(int i){
		if(i<0)
			i=0;
		if(i>this.width.length-1)
			i=this.width.length-1;
		return this.width[i];
	}
	public final int getHeight(int i){
		if(i<0)
			i=0;
		if(i>this.height.length-1)
			i=this.height.length-1;
		return this.height[i];
	}
}
