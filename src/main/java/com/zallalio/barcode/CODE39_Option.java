/*
 * Keeps six integer option fields and carries them through two formats. In an Android Parcel,
 * writeToParcel and readFromParcel exchange the values by position in one fixed order. In XML,
 * writeXml emits a KEY_BCR_CODE39OPTION element wrapping one int child per field, and readXml
 * feeds each child to readInt. The field initializers are the defaults, and readXml overwrites
 * only the fields whose children it meets. readXml expects the parser to be already past the
 * opening wrapper tag.
 */
package com.zallalio.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CODE39_Option implements Parcelable
{
	/**
	 * Defaults: CODE39_CD_Transmission starts at 1, the other five at 0.
	 */
	public int CODE39_Full_ASCII_Conversion=0;
	public int CODE39_CD_Check =0;
	public int CODE39_CD_Transmission =1;
	public int CODE39_STSP_Transmission =0;
	public int CODE39_LeadingA_Transmission =0;
	public int CODE39_Concatenation =0;

	/**
	 * Parcel values carry no names, so this order must match writeToParcel exactly; swapping two
	 * lines in either method would load values into the wrong fields.
	 */
	private void readFromParcel(Parcel  source){
	    CODE39_Full_ASCII_Conversion = source.readInt();
	    CODE39_CD_Check = source.readInt();
	    CODE39_CD_Transmission = source.readInt();
	    CODE39_STSP_Transmission = source.readInt();
	    CODE39_LeadingA_Transmission = source.readInt();
	    CODE39_Concatenation=source.readInt();
    }
	public CODE39_Option()
	{
	}
	public CODE39_Option(Parcel source){
	    readFromParcel(source);
	    return;
	}
	 /**
	  * createFromParcel goes through the Parcel constructor, which runs readFromParcel.
	  */
	 public static final Parcelable.Creator<CODE39_Option> CREATOR = new Parcelable.Creator<CODE39_Option>() {
		 public CODE39_Option createFromParcel(Parcel source)
		 {
		     return new CODE39_Option(source);
		 }

		 public CODE39_Option[] newArray(int size) {
		 return new CODE39_Option[size];
		 }
	 };

	public int describeContents() {
	    return 0;
	}

	/**
	 * flags is ignored; the order here is the contract readFromParcel relies on.
	 */
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeInt(CODE39_Full_ASCII_Conversion);
	    dest.writeInt(CODE39_CD_Check);
	    dest.writeInt(CODE39_CD_Transmission);
	    dest.writeInt(CODE39_STSP_Transmission);
	    dest.writeInt(CODE39_LeadingA_Transmission);
	    dest.writeInt(CODE39_Concatenation);
	    return;
	}
	public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(" CODE39_Full_ASCII_Conversion: ");
        b.append(CODE39_Full_ASCII_Conversion);
        b.append(" CODE39_CD_Check: ");
        b.append(CODE39_CD_Check);
        b.append(" CODE39_CD_Transmission: ");
        b.append(CODE39_CD_Transmission);
        b.append(" CODE39_STSP_Transmission: ");
        b.append(CODE39_STSP_Transmission);
        b.append(" CODE39_LeadingA_Transmission: ");
        b.append(CODE39_LeadingA_Transmission);
        b.append(" CODE39_Concatenation: ");
        b.append(CODE39_Concatenation);
        b.append("\n");
	    return b.toString();
	}

	/**
	 * Each field is written through XmlUtils.writeValueXml as an int element with name and value
	 * attributes, the shape readInt parses back.
	 */
	public  void writeXml(XmlSerializer out){
		try{
		out.startTag(null, "KEY_BCR_CODE39OPTION");
		XmlUtils.writeValueXml(this.CODE39_Full_ASCII_Conversion, "CODE39_Full_ASCII_Conversion", out);
		XmlUtils.writeValueXml(this.CODE39_CD_Check, "CODE39_CD_Check", out);
		XmlUtils.writeValueXml(this.CODE39_CD_Transmission, "CODE39_CD_Transmission", out);
		XmlUtils.writeValueXml(this.CODE39_STSP_Transmission, "CODE39_STSP_Transmission", out);
		XmlUtils.writeValueXml(this.CODE39_LeadingA_Transmission, "CODE39_LeadingA_Transmission", out);
		XmlUtils.writeValueXml(this.CODE39_Concatenation, "CODE39_Concatenation", out);
		out.endTag(null, "KEY_BCR_CODE39OPTION");
		}catch(Throwable ex){
		// Checked exceptions such as IOException from the serializer pass out unwrapped, although
		// writeXml declares none; the throw keyword only satisfies the compiler, since sneakyThrow
		// throws first.
		throw sneakyThrow(ex);
		}
		return ;
	}


	/**
	 * Each START_TAG goes to readInt, which consumes that child through its end tag. The wrapper's
	 * end tag returns, while any other end tag reaching this loop, or the end of the document,
	 * throws. If called on the wrapper's own start tag, readInt would take it as a child and throw
	 * at the first nested int.
	 */
	public  void    readXml(XmlPullParser in)throws IOException, XmlPullParserException{
	    int type = in.getEventType();
	    do {
	        if (type == XmlPullParser.START_TAG) {
	           readInt(in );
	        } else if (type==XmlPullParser.END_TAG) {
		    if (in.getName().equals("KEY_BCR_CODE39OPTION")) {
		        return;
		    }
	      throw new XmlPullParserException(
	         "Expected KEY_BCR_CODE39OPTION end tag at: " + in.getName());
	     }
	     type = in.next();
	    } while (type != XmlPullParser.END_DOCUMENT);
	    throw new XmlPullParserException(
	        "Document ended before KEY_BCR_CODE39OPTION end tag");
		}

	/**
	 * For an int element, the name attribute picks the field and Integer.parseInt reads value. A
	 * non-numeric value throws NumberFormatException, an unknown name throws, and a repeated name
	 * keeps the last value. Elements with another tag name set nothing but are still consumed.
	 */
	private void readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
	    	String name = parser.getName();
	    	String name1="";
	    	if (name.equals("int")) {
	    		name1 = parser.getAttributeValue(null, "name");
	    	    if (name1.equals("CODE39_Full_ASCII_Conversion")) {
	    	        	CODE39_Full_ASCII_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
	    	    } else if (name1.equals("CODE39_CD_Check")) {
		        	CODE39_CD_Check = Integer.parseInt(parser.getAttributeValue(null,"value"));
	    	    } else if (name1.equals("CODE39_CD_Transmission")) {
		        	CODE39_CD_Transmission = Integer.parseInt(parser.getAttributeValue(null,"value"));
	    	    } else if (name1.equals("CODE39_STSP_Transmission")) {
		        	CODE39_STSP_Transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
	    	    } else if (name1.equals("CODE39_LeadingA_Transmission")) {
		        	CODE39_LeadingA_Transmission = Integer.parseInt(parser.getAttributeValue(null,"value"));
	    	    } else if (name1.equals("CODE39_Concatenation")) {
		        	CODE39_Concatenation = Integer.parseInt(parser.getAttributeValue(null,"value"));
	    	    } else{
	    	     throw new XmlPullParserException(
	    	     "Map value without name attribute: " + parser.getName());
	    	     }
	    	}
	    // Steps to the end tag matching name; text, a different end tag or the end of the document
	    // throws, and a nested start tag ends the loop so the throw below runs.
	    int type;
	    do {
	        type = parser.next();
	        if (type == XmlPullParser.END_DOCUMENT) {
	            throw new XmlPullParserException(
	        "Unexpected end of document in <" + name + ">");
	        }

	        if (type == XmlPullParser.END_TAG) {
	            if (parser.getName().equals(name)) {
	                return;
	            }
	            throw new XmlPullParserException(
	         "Unexpected end tag in <" + name + ">: " + parser.getName());
	     }

	    if (type == XmlPullParser.TEXT) {
	            throw new XmlPullParserException("Unexpected text in <" + name + ">: " + parser.getName());

	    }
	    } while (type != XmlPullParser.START_TAG);

	        throw new XmlPullParserException(
	        "Unexpected start tag in <" + name + ">: " + parser.getName());
	}

	// Rethrows any throwable, checked ones included, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
	    throw (T) ex;
	}
}
