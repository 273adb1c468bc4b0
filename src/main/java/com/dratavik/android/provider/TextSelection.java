/*
 * One highlighted span of text: start offset, length and pen name, plus an extra offset and end
 * that start at -1. Two static helpers map the four pen names to color indexes 0 to 3 and back.
 */
package com.dratavik.android.provider;

public class TextSelection {
	public int offset;
	public int length;
	public String penName;
	public int extraOffset;
	public int extraEnd;
	
	public TextSelection(int offset, int length, String penName) {
		this.offset = offset;
		this.length = length;
		this.penName = penName;
		// -1 marks the extra range as not set.
		this.extraOffset = -1;
		this.extraEnd = -1;
	}
	
	/**
	 * Any other name maps to 0, the same as "yellow", so getPenName(getColorIndex("purple")) gives
	 * "yellow". A null penName throws NullPointerException.
	 */
	public static int getColorIndex(String penName) {
		int colorIndex = 0;
		if(penName.equals("yellow")) {
			colorIndex = 0;
		} else if(penName.equals("springgreen")) {
			colorIndex = 1;
		} else if (penName.equals("blue")) {
			colorIndex = 2;
		} else if (penName.equals("red")) {
			colorIndex = 3;
		}
		
		return colorIndex;
	}
	
	/**
	 * Any index outside 0 to 3, such as 7 or -1, gives "yellow".
	 */
	public static String getPenName(int colorIndex) {
		String penName;
		switch (colorIndex) {
		case 0:
			penName = "yellow";
			break;
		case 1:
			penName = "springgreen";
			break;
		case 2:
			penName = "blue";
			break;
		case 3:
			penName = "red";
			break;
		default:
			penName = "yellow";
			break;
		}
		return penName;
	}
}
