package unnamed;

import java.util.Vector;

public final class AttributedText {
	/** 위치별 값(빈 자리는 16) */
	private final StringBuffer chars;
	/** 위치별 Attachment */
	private final Vector attachments;
	private final String name;

	/** 지정 위치에 값과 Attachment 설정(길이가 부족하면 16과 null로 채움) */
	public final AttributedText put(final int value,final int index,final Object attachment){
		while(chars.length()<=index){ chars.append('\u0010');attachments.addElement((Object)null); }
		// The value is stored as a char, but getChar keeps only the low 8 bits, so 0x141 reads
		// back as 0x41.
		chars.setCharAt(index,(char)value);
		attachments.setElementAt(attachment,index);
		// Returns this so calls can be chained.
		return this;
	}
	/** 지정 번호의 Attachment 반환 */
	public final Object getAttachment(final int index){
		return (index<0||index>=attachments.size())?null:attachments.elementAt(index);
	}
	/** 지정 위치의 값 반환(범위 밖이면 16) */
	public final int getChar(final int index){
		return (index<0||index>=chars.length())?16:(chars.charAt(index)&0xFF);
	}
	/** 이름 반환 */
	public final String toString() { return name; }
	public AttributedText(final String name){ this.name=name; this.chars=new StringBuffer(); this.attachments=new Vector(); }
	/**
	 * With this constructor, toString returns null.
	 */
	public AttributedText(){ this.name=null; this.chars=new StringBuffer(); this.attachments=new Vector(); }
}
