package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Node of the parsed HTML tree. Children mix Element nodes (type 1) and String text (type 2),
 * and the list stays null until something is appended.
 */
public final class Element {
	public HtmlPage page;
	
	public Element parent;
	
	public String tagName;
	
	private Hashtable attributes;
	
	private Vector children;
	
	public Style style;

	/**
	 * Returns defaultValue when the attribute is absent or is not a plain decimal integer.
	 */
	public final int getIntAttribute(String name, int defaultValue){
		int value=defaultValue;
		String str=getAttribute(name);
		if(str!=null){ try{ value=Integer.parseInt(str); }catch(NumberFormatException e){} }
		return value;
	}

/**
 * Computes this element's style and then recurses into its children. The parent must already hold
 * its new style, because inheritFrom reads parent.style.
 */
public final void applyStyles(LayoutListener tokenizer, Vector list){
	Style oldStyle;
	boolean styleChanged;
	HtmlPage page=this.page;
	Hashtable styleCache=page.styleCache;
	if((Hashtable)null==null){
		oldStyle=style;
		styleChanged=false;
		Style newStyle=new Style();
		// list is scratch storage shared by the whole recursion, so it is cleared before each use.
		list.setSize(0);
		int value=0;
		tokenizer.collectStyles(this,list);
		// The precedence order is collected rules, then the inline style attribute, then
		// inheritance, then the presentational attributes below.
		for(int i=0; i<list.size(); ++i) newStyle.merge((Style)list.elementAt(i));
		String inlineStyle=getAttribute("style");
		if(inlineStyle!=null) newStyle.parseStyle(page,inlineStyle);
		if(parent!=null) newStyle.inheritFrom(parent.style);
		String alignAttr=getAttribute("align");
		if(alignAttr==null) alignAttr=getAttribute("halign");
		if(alignAttr!=null){
			String key=alignAttr.toLowerCase().trim();
			if("left".equals(key)) newStyle.setProperty(11,37,(byte)16);
			else if("right".equals(key)) newStyle.setProperty(11,48,(byte)16);
			else if("center".equals(key)) newStyle.setProperty(11,1103,(byte)16);
		}
		String widthAttr=getAttribute("width");
		if(widthAttr!=null){
			try{
				if(widthAttr.endsWith("%")){
					// Lengths are stored in thousandths. For example, "50%" becomes 50000 and
					// "120px" becomes 120000. A value that fails to parse leaves the property
					// unset.
					value=Integer.parseInt(widthAttr.substring(0,widthAttr.length()-1))*1000;
					newStyle.setProperty(52,value,(byte)1);
				}else{
					if(widthAttr.endsWith("px")) widthAttr=widthAttr.substring(0,widthAttr.length()-2);
					value=Integer.parseInt(widthAttr)*1000;
					newStyle.setProperty(52,value,(byte)9);
				}
			}catch(NumberFormatException e){}
		}
		String heightAttr=getAttribute("height");
		if(heightAttr!=null){
			try{
				if(heightAttr.endsWith("%")){
					value=Integer.parseInt(heightAttr.substring(0,heightAttr.length()-1))*1000;
					newStyle.setProperty(36,value,(byte)1);
				}else{
					if(heightAttr.endsWith("px")) heightAttr=heightAttr.substring(0,heightAttr.length()-2);
					value=Integer.parseInt(heightAttr)*1000;
					newStyle.setProperty(36,value,(byte)9);
				}
			}catch(NumberFormatException e){}
		}
		String bgColorAttr=getAttribute("bgcolor");
		if(bgColorAttr!=null) newStyle.setColorProperty(0,bgColorAttr,0);
		boolean isTable="table".equals(tagName);
		boolean isCell="td".equals(tagName)||"th".equals(tagName);
		if(isTable||isCell){
			String vAlignAttr=getInheritedAttribute("valign");
			if(vAlignAttr!=null){
				String vKey=vAlignAttr.toLowerCase().trim();
				if("top".equals(vKey)) newStyle.setProperty(51,50,(byte)16);
				else if("bottom".equals(vKey)) newStyle.setProperty(51,32,(byte)16);
				else if("center".equals(vKey)||"middle".equals(vKey)) newStyle.setProperty(51,1110,(byte)16);
			}
			String borderAttr=getInheritedAttribute("border");
			if(borderAttr!=null){
				// A border value that is not numeric counts as 1. Cells clamp it to at most 1.
				value=1;
				try{ value=Integer.parseInt(borderAttr); }catch(NumberFormatException e){}
				if(!isTable) value=Math.min(value,1);
				newStyle.setBorderProperty(65564,1403,(byte)16,0);
				newStyle.setBorderProperty(65556,-3355444,(byte)17,0);
				newStyle.setBorderProperty(65560,value*1000,(byte)9,0);
			}
			if(!isTable){
				String padAttr=getInheritedAttribute("cellpadding");
				if(padAttr!=null){
					value=0;
					try{ value=Integer.parseInt(padAttr); }catch(NumberFormatException e){}
					newStyle.setBorderProperty(65579,value*1000,(byte)9,0);
				}
				String spaceAttr=getInheritedAttribute("cellspacing");
				if(spaceAttr!=null){
					value=0;
					try{ value=Integer.parseInt(spaceAttr); }catch(NumberFormatException e){}
					// Cellspacing is stored at half its value, so cellspacing 4 becomes 2000.
					newStyle.setBorderProperty(65574,value*500,(byte)9,0);
				}
			}
		}
		if("font".equals(tagName)){
			String colorAttr=getAttribute("color");
			if(colorAttr!=null) newStyle.setColorProperty(4,colorAttr,0);
		}else if("img".equals(tagName)){
			value=getIntAttribute("vspace",-1);
			if(value>=0){ newStyle.setProperty(43,value*1000,(byte)9); newStyle.setProperty(45,value*1000,(byte)9); }
			value=getIntAttribute("hspace",-1);
			if(value>=0){ newStyle.setProperty(46,value*1000,(byte)9); newStyle.setProperty(44,value*1000,(byte)9); }
		}
		style=newStyle;
		// Children are laid out only after style is assigned, so they inherit from the new style.
		for(int i=0; i<childCount(); ++i) if(nodeType(i)==1) childAt(i).applyStyles(tokenizer,list);
		// Once any element in a pass reports a change, later elements leave the page flag true. A
		// first applyStyles, where oldStyle is null, always counts as a change.
		if(!page.styleChanged){
			styleChanged=oldStyle!=null&&oldStyle.getProperty(5)==style.getProperty(5)&&oldStyle.getMode(false)==style.getMode(false)?false:true;
			page.styleChanged=styleChanged;
		}
	}
	
	}	private String getInheritedAttribute(String name){
		String value=getAttribute(name);
		// The attribute is inherited only through table, row-group and tr ancestors. The climb stops at the
		// first ancestor of any other kind.
		if(value==null&&parent!=null&&("table".equals(parent.tagName)||"tr".equals(parent.tagName)||"tbody".equals(parent.tagName)||"thead".equals(parent.tagName)||"tfoot".equals(parent.tagName))) value=parent.getInheritedAttribute(name);
		return value;
	}

	/**
	 * Flag bits, as parse reads them: 2 means no content, 0x40 drops text, 0x80 keeps state-9
	 * text, bits 4/8/0x10/0x20 choose implicit closing, and the high 16 bits select
	 * post-processing.
	 */
	private static Hashtable tagFlags=new Hashtable();
	private static void putTagFlag(String tag, int flags){ tagFlags.put(tag, new Integer(flags)); }
	static{
		putTagFlag("area",2); // AutoClose
		putTagFlag("base",393218);
		putTagFlag("basefont",2);
		putTagFlag("br",2);
		putTagFlag("body",1);
		putTagFlag("center",33);
		putTagFlag("col",2);
		putTagFlag("dd",5);
		putTagFlag("dir",1);
		putTagFlag("div",1);
		putTagFlag("dl",1);
		putTagFlag("dt",5);
		putTagFlag("frame",2);
		putTagFlag("h1",33);
		putTagFlag("h2",33);
		putTagFlag("h3",33);
		putTagFlag("h4",33);
		putTagFlag("h5",33);
		putTagFlag("h6",33);
		putTagFlag("hr",3);
		putTagFlag("img",2);
		putTagFlag("input",2);
		putTagFlag("isindex",2);
		putTagFlag("li",5);
		putTagFlag("link",262146);
		putTagFlag("marquee",1);
		putTagFlag("menu",1);
		putTagFlag("meta",196610);
		putTagFlag("ol",1);
		putTagFlag("option",1);
		putTagFlag("p",33);
		putTagFlag("param",2);
		putTagFlag("pre",1);
		putTagFlag("script",65600);
		putTagFlag("style",131200);
		putTagFlag("table",1);
		putTagFlag("title",327680);
		putTagFlag("td",9);
		putTagFlag("th",9);
		putTagFlag("tr",17);
		putTagFlag("ul",1);
		putTagFlag("xmp",1);
	}

	public Element(HtmlPage page, String tag){
		this.page=page;
		this.tagName=tag;
	}

	public final void select(){ page.currentElement=this; }

	public final void removeChild(int index){ children.removeElementAt(index); }

	public final Element childAt(int index){ return (Element)children.elementAt(index); }

	public final String textAt(int index){ return (String)children.elementAt(index); }

	public final String getAttribute(String name){
		String value=null;
		if(attributes!=null) value=(String)attributes.get(name);
		return value;
	}

	public final int nodeType(int index){
		int value=1;
		if(!(children.elementAt(index) instanceof Element)) value=2;
		return value;
	}

	public final int childCount(){
		int value=0;
		if(children!=null) value=children.size();
		return value;
	}

	public final boolean startsLine(){
		boolean value=false;
		if(findHref(false)!=null) value=true;
		return value;
	}

	public final boolean isSelected(){
		boolean value=false;
		if(page.currentElement==this) value=true;
		return value;
	}

public final void parse(LayoutListener tokenizer) throws IOException {
	int flags=0;
	// value: the start-tag flag bits that implicitly end this element.
	int value=0;
	// Tags missing from the table get flags 0, so they are never implicitly closed.
	Integer flag=(Integer)tagFlags.get(tagName);
	if(flag!=null){
		flags=flag.intValue();
		// Start-tag bits that end this element. A tr ends at another tr. dd/dt/li end at any of
		// dd/dt/li. td/th end at tr, td or th. The 0x20 tags end at a tag with bit 1.
		value=(flags&0x10)!=0?16:(flags&4)!=0?4:(flags&8)!=0?24:(flags&0x20)!=0?1:value;
	}
	// startIndex is taken before the content is consumed. It makes the key for the resources
	// loaded below.
	int startIndex=tokenizer.index;
	if((flags&2)==0) loop: while(true) switch(tokenizer.state){
		case 1: break loop;
		case 2:{
			String tagName=tokenizer.text.toLowerCase();
			flag=(Integer)tagFlags.get(tagName);
			int possibleEnd=0;
			if(flag!=null) possibleEnd=flag.intValue();
			if((value&possibleEnd)!=0) break loop;
			// A cell start tag outside a tr gets a synthetic row. The token is not consumed, so
			// the row's own loop builds the cell.
			if((possibleEnd&8)!=0&&(flags&0x10)==0){
				Element row=new Element(page,"tr");
				appendChild(row);
				row.parse(tokenizer);
				break;
			}
			Element child=new Element(page,tagName);
			appendChild(child);
			for(int ai=0; ai<tokenizer.attributeCount; ++ai) child.setAttribute(tokenizer.getAttributeName(ai).toLowerCase(),tokenizer.getAttributeValue(ai));
			// The start tag is consumed here, before the child parses its content.
			tokenizer.advance();
			child.parse(tokenizer);
			break;
		}
		case 3:{
			String tagName=tokenizer.text.toLowerCase();
			if(!tagName.equals(this.tagName)){
				flag=(Integer)tagFlags.get(tagName);
				// End tags of content-less tags are dropped.
				if(flag!=null&&(flag.intValue()&2)!=0){
					tokenizer.advance();
					break;
				}
				int distance=1;
				Element p=parent;
				while(p!=null){
					if(p.tagName.equals(tagName)) break;
					distance++;
					p=p.parent;
				}
				if(p==null) distance=-1;
				// An end tag that matches the parent or grandparent closes this element without
				// being consumed, so that ancestor sees it. End tags matching farther or no
				// ancestors are discarded.
				if(distance<=2&&distance!=-1){
					break loop;
				}
				tokenizer.advance();
				break;
			}
			tokenizer.advance();
			break loop;
		}
		case 4:
		case 5:
		case 6: if((flags&0x40)==0) appendText(tokenizer.getText()); tokenizer.advance(); break;
		case 9: if((flags&0x80)!=0) appendText(tokenizer.getText()); tokenizer.advance(); break;
		default: tokenizer.advance(); break;
		}
	switch(flags&0xffff0000){
	case 327680: getTextContent(); break;
	case 131072: if(page.matchesMediaType(getAttribute("media"))) page.parser.apply(page,page.baseUrl+'#'+startIndex,getTextContent()); break;
	case 262144:
		String rel=getAttribute("rel");
		// Only the exact rel value "stylesheet alternate" is skipped.
		if(!"stylesheet alternate".equals(rel)){
			if("stylesheet".equals(rel)||"text/css".equals(getAttribute("type"))) if(page.matchesMediaType(getAttribute("media"))) page.navigator.onPacket(page,1,page.resolveUrl(getAttribute("href"))+'#'+startIndex,3,(byte[])null);
		}
		break;
	case 393216:
		String href=getAttribute("href");
		// A base href replaces baseUrl for every URL resolved after this point.
		if(href!=null) page.baseUrl=href;
		break;
	}
}	public final void setAttribute(String name, String value){
		if(attributes==null) attributes=new Hashtable();
		// A null value removes the attribute.
		if(value!=null) attributes.put(name, value);
		else attributes.remove(name);
	}

	public final void appendText(String text){
		if(children==null) children=new Vector();
		children.addElement(text);
	}

	public final void appendChild(Element child){
		if(children==null) children=new Vector();
		children.addElement(child);
		child.parent=this;
	}

	/**
	 * With search false, only this element's own href counts, so startsLine does not look at
	 * ancestors.
	 */
	private String findHref(boolean search){
		String value=getAttribute("href");
		if(value==null){
			if(!search||parent==null) return null;
			value=parent.findHref(true);
		}
		return value;
	}

	public final String getTextContent(){
		StringBuffer value=new StringBuffer();
		for(int i=0; i<childCount(); ++i){
			if(nodeType(i)==2) value.append(textAt(i));
			else if(nodeType(i)==1) value.append(childAt(i).getTextContent());
		}
		return value.toString();
	}

	public final boolean hasAttribute(String name){
		boolean value=false;
		String str=getAttribute(name);
		if(str!=null){
			str=str.trim().toLowerCase();
			// Any present value other than "false" or "0" counts as true, ignoring case and
			// surrounding spaces.
			if(!"false".equals(str)&&!"0".equals(str)) value=true;
		}
		return value;
	}

	/**
	 * Checks direct children only and returns the first case-sensitive match.
	 */
	public final Element findChild(String tag){
		Element value=null;
		if(children!=null){
			for(int i=0; i<childCount(); ++i) if(nodeType(i)==1) if(childAt(i).tagName.equals(tag)){ value=childAt(i); break; }
		}
		return value;
	}
}
