/*
 * Runs the examples program with no arguments, then reopens each of the four signed PDFs it leaves
 * under the working directory and checks that each holds exactly one signature and that it
 * verifies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

import java.util.List;

import org.junit.Test;

public class ExamplesTest {

    @Test
    public void writesFourSignedPdfs() throws Exception {
        Examples.main(new String[0]);
        for (String name : new String[] {"standard", "with_image_and_text", "with_image", "with_text"}) {
            AcroFields fields = new PdfReader("sample_(signed_" + name + ").pdf").getAcroFields();
            List<?> signatures = fields.getSignatureNames();
            assertEquals(1, signatures.size());
            // The PDF's name is the assertion message, so a failure shows which of the four files
            // did not verify.
            assertTrue(name, fields.verifySignature((String) signatures.get(0)).verify());
        }
    }
}
