/*
 * Keeps two integer fields, IATA_CD_Check and IATA_CD_Transmission, and carries them through a
 * Parcel and through XML. writeToParcel and readFromParcel exchange the two values by position in
 * the same order. writeXml wraps one int child per field in a KEY_BCR_IATAOPTION element, and
 * readXml, started just past that opening tag, hands each child to readInt until the wrapper
 * closes. Fields missing from the XML keep their initial values: check 0, transmission 1.
 */
package com.zallalio.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/** IATA
<p/>
    <b>Check Digit Check</b><p/>
Whether to verify the IATA check digit.
<ul><li><b>0</b>: disable<p><h4> checkbox not selected(default) <p/>
<ul><li><b>1</b>: enable <p><h4>checkbox selected</h4> <p/>
    <b>Transmit Check Digit</b><p/>
Whether to transmit IATA check digit.<p>
<ul><li><b>0</b>: disable<p><h4>checkbox not selected</h4>
<ul><li><b>1</b>: enable<p><h4>checkbox selected</h4>*/
public class IATA_Option implements Parcelable
	{

    	/**
	  * Whether to verify the IATA check digit.
	  * <ul><li>0: disable<p><h4>checkbox not selected</h4> default setting
	  * <ul><li>1: enable<p><h4>checkbox selected</h4>
	   */
		 public int IATA_CD_Check=0;
	 	/**
	  * Whether to transmit IATA check digit.
	  * <ul><li>0: disable<p><h4>checkbox not selected</h4>
	  * <ul><li>1: enable<p><h4>checkbox selected</h4> default setting
	   */
		 public int IATA_CD_Transmission=1;


    	/**
    	 * Order must mirror writeToParcel: a Parcel holds bare ints, so reading transmission first
    	 * would swap the two settings.
    	 */
    	private void readFromParcel(Parcel  source){
    	    IATA_CD_Check = source.readInt();
    	    IATA_CD_Transmission = source.readInt();
        }

    	public  IATA_Option(Parcel source){
    	    readFromParcel(source);
    	    return;
    	}
    	public IATA_Option(){
    	}

    	 /**
    	  * Used by the Parcelable framework; createFromParcel rebuilds through the Parcel
    	  * constructor and newArray only allocates an empty array of the given size.
    	  */
    	 public static final Parcelable.Creator<IATA_Option> CREATOR = new Parcelable.Creator<IATA_Option>() {
    		 public IATA_Option createFromParcel(Parcel source){
    		     return new IATA_Option(source);
    		 }

    		 public IATA_Option[] newArray(int size) {
    		 return new IATA_Option[size];
    		 }
    	 };

    	public int describeContents() {
    	    return 0;
    	}

    	public void writeToParcel(Parcel dest, int flags) {
    	    dest.writeInt(IATA_CD_Check);
    	    dest.writeInt(IATA_CD_Transmission);
    	    return;
    	}


    	public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(" IATA_CD_Check: ");
            b.append(IATA_CD_Check);
            b.append(" IATA_CD_Transmission: ");
            b.append(IATA_CD_Transmission);
            b.append("\n");
    	    return b.toString();
    	}
    	/**
    	 * Any Throwable raised while writing, checked IOException included, leaves through
    	 * sneakyThrow unchanged, even though no throws clause is declared.
    	 */
    	public  void writeXml(XmlSerializer out){
    		try{
    		out.startTag(null, "KEY_BCR_IATAOPTION");
    		XmlUtils.writeValueXml(this.IATA_CD_Check, "IATA_CD_Check", out);
    		XmlUtils.writeValueXml(this.IATA_CD_Transmission, "IATA_CD_Transmission", out);
    		out.endTag(null, "KEY_BCR_IATAOPTION");
    		}catch(Throwable ex){
    		throw sneakyThrow(ex);
    		}
    		return ;
    	}

    	/**
    	 * Trace for a wrapper holding one int child named IATA_CD_Check with value 1, entered
    	 * after the opening tag. The child's start tag goes to readInt, which sets IATA_CD_Check
    	 * to 1 and stops on that child's end tag. next() then reaches the wrapper's end tag and
    	 * the method returns, leaving IATA_CD_Transmission at 1.
    	 */
    	public  void    readXml(XmlPullParser in)throws IOException, XmlPullParserException{
    	    int type = in.getEventType();
    	    do {
    	        if (type == XmlPullParser.START_TAG) {
    	           readInt(in );
    	        } else if (type==XmlPullParser.END_TAG) {
    		    if (in.getName().equals("KEY_BCR_IATAOPTION")) {
    		        return;
    		    }
    	      throw new XmlPullParserException(
    	         "Expected KEY_BCR_IATAOPTION end tag at: " + in.getName());
    	     }
    	     type = in.next();
    	    } while (type != XmlPullParser.END_DOCUMENT);
    	    throw new XmlPullParserException(
    	        "Document ended before KEY_BCR_IATAOPTION end tag");
    		}

    	/**
    	 * Only an element named int is applied. Its name attribute must be one of the two fields
    	 * or the method throws, and a value that isn't a decimal integer makes Integer.parseInt
    	 * throw NumberFormatException.
    	 */
    	private void readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
    	    	String name = parser.getName();
    	    	String name1="";
    	    	if (name.equals("int")) {
    	    		name1 = parser.getAttributeValue(null, "name");
    	    	    if (name1.equals("IATA_CD_Check")) {
    	    	        	IATA_CD_Check = Integer.parseInt(parser.getAttributeValue(null,"value"));
    	    	    } else if (name1.equals("IATA_CD_Transmission")) {
		        	IATA_CD_Transmission = Integer.parseInt(parser.getAttributeValue(null,"value"));
    	    	    } else{
    	    	     throw new XmlPullParserException(
    	    	     "Map value without name attribute: " + parser.getName());
    	    	     }
    	    	}
    	    int type;
    	    // Consumes the rest of the element: only the end tag with the same name returns. Text,
    	    // another end tag or the end of the document throws, and a nested start tag falls out
    	    // to the throw below.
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
