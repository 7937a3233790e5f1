package com.zallalio.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/** EAN/UPC <p/> 
 <b>EAN-8 CD Transmission</b> <p/>
 Whether to transmit EAN-8 check digit.<p/>
 <ul><li><b>0</b>: disable<p><h4>checkbox not selected</h4>
 <ul><li><b>1</b>: enable<p><h4>checkbox selected</h4> <p/>
 <b>EAN-13 CD Transmission</b> <p/>
 Whether to transmit EAN-13 check digit.<p/>
 <ul><li><b>0</b>: disable<p><h4>checkbox not selected</h4>
 <ul><li><b>1</b>: enable<p><h4>checkbox selected</h4><p/> 
 <b>ISBN Conversion</b> <p/>
 Whether to convert ISBN with EAN national prefix 978 or 979 to ISBN-10.<p/>
 <ul><li><b>0</b>: disable<p><h4>checkbox not selected</h4>
 <ul><li><b>1</b>: enable<p><h4>checkbox selected</h4><p/>
 <b>ISSN Conversion</b><p/>
 Whether to convert ISSN with EAN national prefix 977 to ISSN. The EAN-13 code is composed of the ISSN, 2-digit
 publication number and the EAN-13 checksum digit.<p/>
 <ul><li><b>0</b>: disable<p><h4>checkbox not selected</h4>
 <ul><li><b>1</b>: enable<p><h4>checkbox selected</h4><p/>
 <b>ISMN Conversion</b><p/>
 Whether to convert ISMN with EAN national prefix 979 to ISMN.
 <ul><li><b>0</b>: disable<p><h4>checkbox not selected</h4>
 <ul><li><b>1</b>: enable<p><h4>checkbox selected</h4></ul><p/>
 <b>EAN-13 Forced Add-On 1</b>
 Whether to add an EAN-2 supplement to every EAN-13 bar code scanned. If some of the bar codes in the bar
 code list do not contain the supplement, set this to 0.<p/>
 <ul><li><b>0</b>: disable<p><h4>checkbox not selected</h4>
 <ul><li><b>1</b>: enable<p><h4>checkbox selected</h4><p/>
 <b>EAN-13 Forced Add-On 2</b><p/>
 Whether to add an EAN-5 supplement to every EAN-13 bar code scanned. If some of the bar code in the bar code
 list do not contain the supplement, set this to 0.<p/>
 <ul><li><b>0</b>: disable<p><h4>checkbox not selected</h4>
 <ul><li><b>1</b>: enable<p><h4>checkbox selected</h4><p/> */

public class EAN_Option implements Parcelable
	{	
    	/**
    	  * Whether to transmit EAN-8 check digit.
    	  * <ul><li>0: disable<p><h4>checkbox not selected</h4>
    	  * <ul><li>1: enable <p><h4>checkbox selected</h4>  default setting
    	 */
    	public int EAN8_CD_transmission =1;
    	/**
    	  * Whether to transmit EAN-13 check digit.
    	  * <ul><li>0: disable<p><h4>checkbox not selected</h4>
    	  * <ul><li>1: enable<p><h4>checkbox selected</h4>  default setting
    	 */
    	public int EAN13_CD_transmission =1;
    	/**
    	  * Whether to convert ISBN with EAN national prefix 978 or 979 to ISBN-10.
    	  * <ul><li>0: disable<p><h4>checkbox not selected</h4> default setting
    	  * <ul><li>1: enable<p><h4>checkbox selected</h4>
    	 */
    	public int EAN_ISBN_Conversion=0;
    	/**
    	  * Whether to convert ISSN with EAN national prefix 977 to ISSN. The EAN-13 code is composed of the ISSN, 2-digit
    	  * publication number and the EAN-13 checksum digit.
    	  * <ul><li>0: disable<p><h4>checkbox not selected</h4> default setting
    	  * <ul><li>1: enable<p><h4>checkbox selected</h4>
    	 */
    	public int EAN_ISSN_Conversion=0;
    	/**
    	  * Whether to convert ISMN with EAN national prefix 979 to ISMN.
    	  * <ul><li>0: disable<p><h4>checkbox not selected</h4> default setting
    	  * <ul><li>1: enable<p><h4>checkbox selected</h4>
    	 */
    	public int EAN_ISMN_Conversion=0;
    	/**
    	  * Whether to add an EAN-2 supplement to every EAN-13 bar code scanned. If some of the bar codes in the bar code list do not contain the 
    	  * supplement, set this to 0.
    	  * <ul><li>0: disable<p><h4>checkbox not selected</h4> default setting
    	  * <ul><li>1: enable<p><h4>checkbox selected</h4>
    	 */
    	public int EAN13_Forced_AddOn1=0;
    	/**
    	  * Whether to add an EAN-5 supplement to every EAN-13 bar code scanned. If some of the bar codes in the bar code list do not contain the 
    	  * supplement, set this to 0.
    	  * <ul><li>0: disable<p><h4>checkbox not selected</h4> default setting
    	  * <ul><li>1: enable<p><h4>checkbox selected</h4>
    	 */
    	public int EAN13_Forced_AddOn2=0;


    	/**
    	 * Reads seven ints in exactly the order writeToParcel writes them. A mismatch on either
    	 * side silently moves values into the wrong fields, for example an ISBN flag landing in
    	 * the ISSN field.
    	 */
    	private void readFromParcel(Parcel  source){
    	    EAN8_CD_transmission = source.readInt();
    	    EAN13_CD_transmission = source.readInt();
    	    EAN_ISBN_Conversion = source.readInt();
    	    EAN_ISSN_Conversion = source.readInt();
    	    EAN_ISMN_Conversion = source.readInt();
    	    EAN13_Forced_AddOn1 = source.readInt();
    	    EAN13_Forced_AddOn2 = source.readInt();
        }

    	/**
    	 * Every field is overwritten from the Parcel, so the initializers above have no effect
    	 * here.
    	 */
    	public  EAN_Option(Parcel source){
    	    readFromParcel(source);
    	    return;
    	}
    	/**
    	 * Keeps the field initializers: both check digits transmitted, and all conversions and
    	 * forced add-ons off.
    	 */
    	public EAN_Option(){
    	}

    	 /**
    	  * Android looks this creator up by the name CREATOR through reflection, so it must stay
    	  * public, static and keep that name.
    	  */
    	 public static final Parcelable.Creator<EAN_Option> CREATOR = new Parcelable.Creator<EAN_Option>() {
    		 public EAN_Option createFromParcel(Parcel source){
    		     return new EAN_Option(source);
    		 }

    		 public EAN_Option[] newArray(int size) {
    		 return new EAN_Option[size];
    		 }
    	 };

    	public int describeContents() {
    	    return 0;
    	}

    	/**
    	 * flags are ignored. Always seven ints; adding a field means adding it at the same
    	 * position in readFromParcel.
    	 */
    	public void writeToParcel(Parcel dest, int flags) {
    	    dest.writeInt(EAN8_CD_transmission);
    	    dest.writeInt(EAN13_CD_transmission);
    	    dest.writeInt(EAN_ISBN_Conversion);
    	    dest.writeInt(EAN_ISSN_Conversion);
    	    dest.writeInt(EAN_ISMN_Conversion);
    	    dest.writeInt(EAN13_Forced_AddOn1);
    	    dest.writeInt(EAN13_Forced_AddOn2);
    	    return;
    	}


    	/**
    	 * Ends with a newline, so the strings of several option objects can be joined one per
    	 * line.
    	 */
    	public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(" EAN8_CD_transmission: ");
            b.append(EAN8_CD_transmission);
            b.append(" EAN13_CD_transmission: ");
            b.append(EAN13_CD_transmission);
            b.append(" EAN_ISBN_Conversion: ");
            b.append(EAN_ISBN_Conversion );
            b.append(" EAN_ISSN_Conversion: ");
            b.append(EAN_ISSN_Conversion );
            b.append(" EAN_ISMN_Conversion: ");
            b.append(EAN_ISMN_Conversion );
            b.append(" EAN13_Forced_AddOn1: ");
            b.append(EAN13_Forced_AddOn1 );
            b.append(" EAN13_Forced_AddOn2: ");
            b.append(EAN13_Forced_AddOn2);
            b.append("\n");
    	    return b.toString();
    	}
    	/**
    	 * Any exception from the serializer, IOException included, escapes unchanged even though
    	 * the method declares none. The KEY_BCR_EANOPTION tag and each entry name are matched
    	 * literally by readXml and readInt, so renaming one here stops stored values from loading.
    	 */
    	public  void writeXml(XmlSerializer out){
    		try{
    		out.startTag(null, "KEY_BCR_EANOPTION");
    		XmlUtils.writeValueXml(this.EAN8_CD_transmission, "EAN8_CD_transmission", out);
    		XmlUtils.writeValueXml(this.EAN13_CD_transmission, "EAN13_CD_transmission", out);
    		XmlUtils.writeValueXml(this.EAN_ISBN_Conversion,"EAN_ISBN_Conversion",out);
    		XmlUtils.writeValueXml(this.EAN_ISSN_Conversion,"EAN_ISSN_Conversion",out);
    		XmlUtils.writeValueXml(this.EAN_ISMN_Conversion,"EAN_ISMN_Conversion",out);
    		XmlUtils.writeValueXml(this.EAN13_Forced_AddOn1,"EAN13_Forced_AddOn1",out);
    		XmlUtils.writeValueXml(this.EAN13_Forced_AddOn2,"EAN13_Forced_AddOn2",out);
    		out.endTag(null, "KEY_BCR_EANOPTION");
    		}catch(Throwable ex){
    		// sneakyThrow never returns; the throw only lets the compiler see that this branch
    		// ends.
    		throw sneakyThrow(ex);
    		}
    		return ;
    	}

    	/**
    	 * The parser must already be past the KEY_BCR_EANOPTION start tag. If called on that tag,
    	 * readInt sees the first entry as a nested start tag and throws. Loops over child
    	 * elements, skipping text between them, and returns with the parser on the closing tag.
    	 * Any other end tag, or the end of the document, throws. Fields with no entry keep
    	 * whatever value they held before.
    	 */
    	public  void    readXml(XmlPullParser in)throws IOException, XmlPullParserException{
    	    int type = in.getEventType();
    	    do {
    	        if (type == XmlPullParser.START_TAG) {
    	           readInt(in );
    	        } else if (type==XmlPullParser.END_TAG) {
    		    if (in.getName().equals("KEY_BCR_EANOPTION")) {
    		        return;
    		    }
    	      throw new XmlPullParserException(
    	         "Expected KEY_BCR_EANOPTION end tag at: " + in.getName());
    	     }
    	     type = in.next();
    	    } while (type != XmlPullParser.END_DOCUMENT);
    	    throw new XmlPullParserException(
    	        "Document ended before KEY_BCR_EANOPTION end tag");
    		}

    	/**
    	 * Applies one child element. An int tag whose name matches a field sets it, and if the
    	 * name repeats the last value wins. An unrecognised name throws. If the name attribute is
    	 * missing, getAttributeValue gives null and equals throws NullPointerException. A missing
    	 * or non-numeric value gives NumberFormatException. A tag other than int is passed over
    	 * and only checked for being empty.
    	 */
    	private void readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
    	    	String name = parser.getName();
    	    	String name1="";
    	    	if (name.equals("int")) {
    	    		name1 = parser.getAttributeValue(null, "name");
    	    	    if (name1.equals("EAN8_CD_transmission")) {
    	    	        	EAN8_CD_transmission = Integer.parseInt(parser.getAttributeValue(null,"value"));
    	    	    } else if (name1.equals("EAN13_CD_transmission")) {
    		        	EAN13_CD_transmission = Integer.parseInt(parser.getAttributeValue(null,"value"));
    	    	    }else if (name1.equals("EAN_ISBN_Conversion")) {
    		        	EAN_ISBN_Conversion = Integer.parseInt(parser.getAttributeValue(null,"value"));
    	    	    }  else if (name1.equals("EAN_ISSN_Conversion")) {
    		        	EAN_ISSN_Conversion = Integer.parseInt(parser.getAttributeValue(null,"value"));
    	    	    }  else if (name1.equals("EAN_ISMN_Conversion")) {
    		        	EAN_ISMN_Conversion = Integer.parseInt(parser.getAttributeValue(null,"value"));
    	    	    }  else if (name1.equals("EAN13_Forced_AddOn1")) {
    		        	EAN13_Forced_AddOn1 = Integer.parseInt(parser.getAttributeValue(null,"value"));
    	    	    } else if (name1.equals("EAN13_Forced_AddOn2")) {
    		        	EAN13_Forced_AddOn2 = Integer.parseInt(parser.getAttributeValue(null,"value"));
    	    	    } else{
    	    	     throw new XmlPullParserException(
    	    	     "Map value without name attribute: " + parser.getName());
    	    	     }
    	    	}
    	    // Reads ahead to this element's own end tag. Text, a nested start tag, a different end
    	    // tag or the end of the document in between all throw.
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
