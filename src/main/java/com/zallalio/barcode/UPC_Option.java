/*
 * Holds four integer UPC settings and carries them across processes in a Parcel and to and from
 * XML. writeXml writes a KEY_BCR_UPCOPTION element holding one int entry per field. readXml walks
 * it, sending every start tag to readInt, which sets the named field and consumes events to that
 * tag's end. The Parcel order (A_LZ, E_LZ, A_E, then E1) differs from declaration order, but
 * writeToParcel and readFromParcel share it and both must keep it.
 */
package com.zallalio.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class UPC_Option implements Parcelable {

    public int UPC_A_LZ_CD_transmission;
    public int UPC_A_E_Conversion;

    public int UPC_E_LZ_CD_transmission;
    public int UPC_E1_Conversion;

    /**
     * Only UPC_E1_Conversion starts at 1; the other three start at 0.
     */
    public UPC_Option() {
        this.UPC_A_LZ_CD_transmission = 0;
        this.UPC_E_LZ_CD_transmission = 0;
        this.UPC_A_E_Conversion = 0;
        this.UPC_E1_Conversion = 1;
    }

    /**
     * Used by CREATOR. The parcel must come from writeToParcel, since values are matched by
     * position only.
     */
    public UPC_Option(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel parcel) {
        this.UPC_A_LZ_CD_transmission = parcel.readInt();
        this.UPC_E_LZ_CD_transmission = parcel.readInt();
        this.UPC_A_E_Conversion = parcel.readInt();
        this.UPC_E1_Conversion = parcel.readInt();
    }

    /**
     * For an "int" tag, the name attribute selects one of four fields and the value attribute goes
     * through Integer.parseInt. An unrecognized name throws, and a tag not named "int" leaves
     * fields unchanged but is still consumed.
     */
    private void readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        if (tag.equals("int")) {
            String name = parser.getAttributeValue(null, "name");
            if (name.equals("UPC_A_LZ_CD_transmission")) {
                this.UPC_A_LZ_CD_transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (name.equals("UPC_E_LZ_CD_transmission")) {
                this.UPC_E_LZ_CD_transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (name.equals("UPC_A_E_Conversion")) {
                this.UPC_A_E_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (name.equals("UPC_E1_Conversion")) {
                this.UPC_E1_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else {
                throw new XmlPullParserException("Map value without name attribute: " + parser.getName());
            }
        }
        // Runs until this tag's matching end tag returns. Text (4), a nested start tag (2),
        // another end tag (3) or end of document (1) throws, so the element must be empty.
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
     * Starts at the parser's current event, which must be inside the wrapper rather than on its
     * start tag. Repeated entries overwrite earlier ones, and absent entries keep their current
     * value.
     */
    public void readXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        do {
            if (eventType == 2) {
                readInt(parser);
            } else if (eventType == 3) {
                if (parser.getName().equals("KEY_BCR_UPCOPTION")) {
                    return;
                } else {
                    throw new XmlPullParserException("Expected KEY_BCR_UPCOPTION end tag at: " + parser.getName());
                }
            }
            // After readInt the parser sits on the child's end tag, so this step keeps child end
            // tags away from the wrapper check above.
            eventType = parser.next();
        } while (eventType != 1);
        throw new XmlPullParserException("Document ended before KEY_BCR_UPCOPTION end tag");
    }

    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();

        info.append(" UPC_A_LZ_CD_transmission: ").append(this.UPC_A_LZ_CD_transmission);
        info.append(" UPC_E_LZ_CD_transmission: ").append(this.UPC_E_LZ_CD_transmission);
        info.append(" UPC_A_E_Conversion: ").append(this.UPC_A_E_Conversion);
        info.append(" UPC_E1_Conversion: ").append(this.UPC_E1_Conversion);

        info.append('\n');
        return info.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.UPC_A_LZ_CD_transmission);
        dest.writeInt(this.UPC_E_LZ_CD_transmission);
        dest.writeInt(this.UPC_A_E_Conversion);
        dest.writeInt(this.UPC_E1_Conversion);
    }

    /**
     * The names written here are the ones readInt matches, so renaming a field means changing both
     * places. IOExceptions pass through rethrow unchanged.
     */
    public void writeXml(XmlSerializer serializer) {
        try {
            serializer.startTag(null, "KEY_BCR_UPCOPTION");
            XmlUtils.writeValueXml(this.UPC_A_LZ_CD_transmission, "UPC_A_LZ_CD_transmission", serializer);
            XmlUtils.writeValueXml(this.UPC_E_LZ_CD_transmission, "UPC_E_LZ_CD_transmission", serializer);
            XmlUtils.writeValueXml(this.UPC_A_E_Conversion, "UPC_A_E_Conversion", serializer);
            XmlUtils.writeValueXml(this.UPC_E1_Conversion, "UPC_E1_Conversion", serializer);
            serializer.endTag(null, "KEY_BCR_UPCOPTION");
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Android uses this public static CREATOR to unparcel instances and to build typed arrays.
     */
    public static final Creator<UPC_Option> CREATOR = new Creator<UPC_Option>() {
        public UPC_Option createFromParcel(Parcel source) {
            return new UPC_Option(source);
        }

        public UPC_Option[] newArray(int size) {
            return new UPC_Option[size];
        }
    };

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
