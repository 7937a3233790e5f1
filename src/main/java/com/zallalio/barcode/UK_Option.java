/*
 * Holds three integer UK settings and carries them across processes in a Parcel and to and from
 * XML. writeXml emits a KEY_BCR_UKOPTION element with one int entry per field, each named as the
 * field. readXml walks that element and passes each start tag to readInt, which sets the matching
 * field and consumes events up to that tag's end. Parcel write and read order must agree, as only
 * bare ints are stored.
 */
package com.zallalio.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class UK_Option implements Parcelable {

    public int UK_CD_transmission;
    public int UK_Space_Insertion;
    public int UK_X_Conversion;

    /**
     * UK_CD_transmission defaults to 1 and the other two to 0.
     */
    public UK_Option() {
        this.UK_CD_transmission = 1;
        this.UK_Space_Insertion = 0;
        this.UK_X_Conversion = 0;
    }

    public UK_Option(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read the three ints in exactly the order writeToParcel writes them, or values would
     * silently swap fields.
     */
    private void readFromParcel(Parcel parcel) {
        this.UK_CD_transmission = parcel.readInt();
        this.UK_Space_Insertion = parcel.readInt();
        this.UK_X_Conversion = parcel.readInt();
    }

    /**
     * On an "int" tag the name attribute picks the field, and the value attribute is parsed with
     * Integer.parseInt, so a non-numeric value throws NumberFormatException. An unknown name
     * throws, and a tag with another name changes nothing but is still consumed.
     */
    private void readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        if (tag.equals("int")) {
            String name = parser.getAttributeValue(null, "name");
            if (name.equals("UK_CD_transmission")) {
                this.UK_CD_transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (name.equals("UK_Space_Insertion")) {
                this.UK_Space_Insertion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (name.equals("UK_X_Conversion")) {
                this.UK_X_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else {
                throw new XmlPullParserException("Map value without name attribute: " + parser.getName());
            }
        }
        // Requires an empty element: text, a nested start tag, a different end tag or end of
        // document (codes 4, 2, 3, 1) throws. The matching end tag returns.
        while (true) {
            int event = parser.next();
            if (event != 1) {
                if (event != 3) {
                    if (event == 4) {
                        throw new XmlPullParserException("Unexpected text in <" + tag + ">: " + parser.getName());
                    } else if (event == 2) {
                        throw new XmlPullParserException("Unexpected start tag in <" + tag + ">: " + parser.getName());
                    }
                } else if (!parser.getName().equals(tag)) {
                    throw new XmlPullParserException("Unexpected end tag in <" + tag + ">: " + parser.getName());
                } else {
                    return;
                }
            } else {
                throw new XmlPullParserException("Unexpected end of document in <" + tag + ">");
            }
        }
    }

    /**
     * The parser must already be inside the wrapper, past its start tag. A field element appearing
     * twice overwrites the earlier value, and an absent one keeps the field's current value.
     */
    public void readXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        do {
            if (eventType == 2) {
                readInt(parser);
            } else if (eventType == 3) {
                if (parser.getName().equals("KEY_BCR_UKOPTION")) {
                    return;
                } else {
                    throw new XmlPullParserException("Expected KEY_BCR_UKOPTION end tag at: " + parser.getName());
                }
            }
            // Reaching end of document (code 1) before the wrapper's end tag falls through to the
            // throw below.
            eventType = parser.next();
        } while (eventType != 1);
        throw new XmlPullParserException("Document ended before KEY_BCR_UKOPTION end tag");
    }

    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();

        info.append(" UK_CD_transmission: ").append(this.UK_CD_transmission);
        info.append(" UK_Space_Insertion: ").append(this.UK_Space_Insertion);
        info.append(" UK_X_Conversion: ").append(this.UK_X_Conversion);
        info.append('\n');
        return info.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.UK_CD_transmission);
        dest.writeInt(this.UK_Space_Insertion);
        dest.writeInt(this.UK_X_Conversion);
    }

    /**
     * IOExceptions from the serializer are passed through unchanged by rethrow.
     */
    public void writeXml(XmlSerializer serializer) {
        try {
            serializer.startTag(null, "KEY_BCR_UKOPTION");
            XmlUtils.writeValueXml(this.UK_CD_transmission, "UK_CD_transmission", serializer);
            XmlUtils.writeValueXml(this.UK_Space_Insertion, "UK_Space_Insertion", serializer);
            XmlUtils.writeValueXml(this.UK_X_Conversion, "UK_X_Conversion", serializer);
            serializer.endTag(null, "KEY_BCR_UKOPTION");
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static final Creator<UK_Option> CREATOR = new Creator<UK_Option>() {
        public UK_Option createFromParcel(Parcel source) {
            return new UK_Option(source);
        }

        public UK_Option[] newArray(int size) {
            return new UK_Option[size];
        }
    };

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
