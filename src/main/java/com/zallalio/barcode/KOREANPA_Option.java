/*
 * Holds three integer fields, KOREANPA_CD_Transmission, KOREANPA_Transmit_Dash and
 * KOREANPA_UpsideDown_Reading, and moves them through a Parcel and through XML. The Parcel path
 * writes and reads the three ints by position, so writeToParcel and readFromParcel share one
 * order. The XML path nests one int child per field under KEY_BCR_KOREANPAOPTION. readXml, entered
 * with the parser past that opening tag, loops over the children and lets readInt apply each one
 * and consume it through its end tag. A fresh or partially read instance keeps the initializer
 * values for any field not supplied.
 */
package com.zallalio.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**     KOREAN POSTAL 
 <p/><b>Transmit Disc Code</b><p/>
Whether to transmit KOREAN POSTAL Disc Code.
<ul><li><b>0</b>: disable<p><h4>checkbox not selected</h4>
<ul><li><b>1</b>: enable<p><h4>checkbox selected</h4>
 <p/><b>Transmit Disc(Dash)</b><p/>
Whether to transmit Hyphen (Dash)
<ul><li><b>0</b>: disable<p><h4>checkbox not selected</h4>
<ul><li><b>1</b>: enable<p><h4>checkbox selected</h4>
 <p/><b>UpsideDown-Reading</b><p/>
Whether to upside-in/upside down-in Korean Postal bar code.
<ul><li><b>0</b>: disable<p><h4>checkbox not selected</h4>
<ul><li><b>1</b>: enable<p><h4>checkbox selected</h4>**/
public class KOREANPA_Option implements Parcelable
	{

		/**
		 * Whether to transmit Disc Code for Korean Postal Authority
		*<ul><li>0: disable<p><h4>checkbox not selected</h4>
		*<ul><li>1: enable<p><h4>checkbox selected</h4>    
		 */
		 public int KOREANPA_CD_Transmission=0;
	 	/**
		 * Whether to transmit Hyphen (Dash)
		 *<ul><li>0: disable<p><h4>checkbox not selected</h4>
		 *<ul><li>1: enable<p><h4>checkbox selected</h4>    
		 */
		 public int KOREANPA_Transmit_Dash=1;
		 /**
		 * Whether to upside-in/upside down-in Korean Postal bar code.
		*<ul><li>0: disable<p><h4>checkbox not selected</h4>
		*<ul><li>1: enable<p><h4>checkbox selected</h4>    
		 */
		 public int KOREANPA_UpsideDown_Reading=0;

    	/**
    	 * Same sequence as writeToParcel; with three unnamed ints, a mismatch would shift values,
    	 * for example putting the dash setting into the upside-down field.
    	 */
    	private void readFromParcel(Parcel  source){
    	    KOREANPA_CD_Transmission = source.readInt();
    	    KOREANPA_Transmit_Dash = source.readInt();
    	    KOREANPA_UpsideDown_Reading = source.readInt();
        }

    	public  KOREANPA_Option(Parcel source){
    	    readFromParcel(source);
    	    return;
    	}
    	public KOREANPA_Option(){
    	}

    	 /**
    	  * createFromParcel builds each instance through the Parcel constructor; newArray returns
    	  * an array of nulls of the requested size.
    	  */
    	 public static final Parcelable.Creator<KOREANPA_Option> CREATOR = new Parcelable.Creator<KOREANPA_Option>() {
    		 public KOREANPA_Option createFromParcel(Parcel source){
    		     return new KOREANPA_Option(source);
    		 }

    		 public KOREANPA_Option[] newArray(int size) {
    		 return new KOREANPA_Option[size];
    		 }
    	 };

    	public int describeContents() {
    	    return 0;
    	}

    	public void writeToParcel(Parcel dest, int flags) {
    	    dest.writeInt(KOREANPA_CD_Transmission);
    	    dest.writeInt(KOREANPA_Transmit_Dash);
    	    dest.writeInt(KOREANPA_UpsideDown_Reading);
    	    return;
    	}


    	/**
    	 * Produces space-separated name: value pairs for all three fields, ending in a newline.
    	 */
    	public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(" KOREANPA_CD_Transmission: ");
            b.append(KOREANPA_CD_Transmission);
            b.append(" KOREANPA_Transmit_Dash: ");
            b.append(KOREANPA_Transmit_Dash);
            b.append(" KOREANPA_UpsideDown_Reading: ");
            b.append(KOREANPA_UpsideDown_Reading);
            b.append("\n");
    	    return b.toString();
    	}
    	/**
    	 * Failures from the serializer, checked IOException among them, are rethrown as they are
    	 * by sneakyThrow, so this method can throw without declaring it.
    	 */
    	public  void writeXml(XmlSerializer out){
    		try{
    		out.startTag(null, "KEY_BCR_KOREANPAOPTION");
    		XmlUtils.writeValueXml(this.KOREANPA_CD_Transmission, "KOREANPA_CD_Transmission", out);
    		XmlUtils.writeValueXml(this.KOREANPA_Transmit_Dash, "KOREANPA_Transmit_Dash", out);
    		XmlUtils.writeValueXml(this.KOREANPA_UpsideDown_Reading, "KOREANPA_UpsideDown_Reading", out);
    		out.endTag(null, "KEY_BCR_KOREANPAOPTION");
    		}catch(Throwable ex){
    		throw sneakyThrow(ex);
    		}
    		return ;
    	}

    	/**
    	 * Returns on the KEY_BCR_KOREANPAOPTION end tag; a different end tag seen here, or
    	 * reaching the end of the document first, throws. Because readInt leaves the parser on
    	 * each child's end tag, the next() below steps to the following sibling or to the
    	 * wrapper's end.
    	 */
    	public  void    readXml(XmlPullParser in)throws IOException, XmlPullParserException{
    	    int type = in.getEventType();
    	    do {
    	        if (type == XmlPullParser.START_TAG) {
    	           readInt(in );
    	        } else if (type==XmlPullParser.END_TAG) {
    		    if (in.getName().equals("KEY_BCR_KOREANPAOPTION")) {
    		        return;
    		    }
    	      throw new XmlPullParserException(
    	         "Expected KEY_BCR_KOREANPAOPTION end tag at: " + in.getName());
    	     }
    	     type = in.next();
    	    } while (type != XmlPullParser.END_DOCUMENT);
    	    throw new XmlPullParserException(
    	        "Document ended before KEY_BCR_KOREANPAOPTION end tag");
    		}

    	/**
    	 * Example: an int child named KOREANPA_Transmit_Dash with value 0 sets that field to 0. A
    	 * name outside the three fields throws, a non-numeric value makes Integer.parseInt throw
    	 * NumberFormatException, and a field that appears twice keeps its later value. A child
    	 * whose tag isn't int changes nothing but is still consumed by the loop below.
    	 */
    	private void readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
    	    	String name = parser.getName();
    	    	String name1="";
    	    	if (name.equals("int")) {
    	    		name1 = parser.getAttributeValue(null, "name");
    	    	    if (name1.equals("KOREANPA_CD_Transmission")) {
    	    	        	KOREANPA_CD_Transmission = Integer.parseInt(parser.getAttributeValue(null,"value"));
    	    	    } else if (name1.equals("KOREANPA_Transmit_Dash")) {
		        	KOREANPA_Transmit_Dash = Integer.parseInt(parser.getAttributeValue(null,"value"));
    	    	    } else if (name1.equals("KOREANPA_UpsideDown_Reading")) {
		        	KOREANPA_UpsideDown_Reading = Integer.parseInt(parser.getAttributeValue(null,"value"));
    	    	    } else{
    	    	     throw new XmlPullParserException(
    	    	     "Map value without name attribute: " + parser.getName());
    	    	     }
    	    	}
    	    int type;
    	    // Advances until this element closes: only its own end tag returns. Text, a mismatched
    	    // end tag or the end of the document throws, and a nested start tag exits to the throw
    	    // after the loop.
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

    	        // Reached only when a child contained another element.
    	        throw new XmlPullParserException(
    	        "Unexpected start tag in <" + name + ">: " + parser.getName());
    	}

    	// Rethrows any throwable, checked ones included, without wrapping it
    	@SuppressWarnings("unchecked")
    	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
    	    throw (T) ex;
    	}
}
