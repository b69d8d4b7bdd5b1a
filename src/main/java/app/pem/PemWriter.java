/*
 * Writes a certificate in PEM form through the buffered writer: the begin line, any headers as
 * name and value lines followed by a blank line, the content Base64-encoded in lines of the
 * buffer's width, then the end line.
 */
package app.pem;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class PemWriter extends BufferedWriter {
    /**
     * Its length, 64, sets the width of each encoded line; the array is reused for every line.
     */
    public char[] buffer = new char[64];

    /**
     * The argument must be a PemObject, or the cast below throws ClassCastException.
     */
    public void writeCertificate(org.bouncycastle.util.io.pem.PemObjectGenerator object) throws IOException {
        org.bouncycastle.util.io.pem.PemObject pemObject = (org.bouncycastle.util.io.pem.PemObject) object;
        write("-----BEGIN CERTIFICATE-----");
        newLine();
        // The blank separator line is written only when at least one header exists.
        if (!pemObject.getHeaders().isEmpty()) {
            for (org.bouncycastle.util.io.pem.PemHeader header : (List<org.bouncycastle.util.io.pem.PemHeader>) pemObject.getHeaders()) {
                write(header.getName());
                write(": ");
                write(header.getValue());
                newLine();
            }
            newLine();
        }
        byte[] content = pemObject.getContent();

        // Each started group of three bytes becomes four characters, so 100 bytes give (102 / 3) *
        // 4 = 136; this only presizes the stream.
        int encodedLength = (content.length + 2) / 3 * 4;

        ByteArrayOutputStream stream = new ByteArrayOutputStream(encodedLength);

        try {
            org.bouncycastle.util.encoders.Base64.encode(content, 0, content.length, stream);
        } catch (IOException ex) {
            // The IOException is rethrown unchecked, carrying its text in the message.
            throw new RuntimeException("exception encoding base64 string: " + ex);
        }

        // write the encoded text in lines of buffer.length characters
        byte[] encoded = stream.toByteArray();
        // Example: 136 characters give lines of 64, 64 and 8; empty content writes no lines
        // between the markers.
        for (int i = 0; i < encoded.length; i += buffer.length) {
            int index = 0;
            // Stops at the buffer width or the end of the data, so index is the count to write,
            // shorter only on the last line.
            while (index != buffer.length) {
                if (i + index >= encoded.length) {
                    break;
                }
                buffer[index] = (char) encoded[i + index];
                index++;
            }
            write(buffer, 0, index);
            newLine();
        }

        write("-----END CERTIFICATE-----");
        newLine();
    }

    public PemWriter(Writer writer) {
        super(writer);
    }
}
