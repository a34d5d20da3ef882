/*
 * Drives the offer letter service, which fills scene 1070 variables into an offer or notice
 * letter, renders it as a PDF attached to a form view, inlines attachment images as base64 and
 * builds the guest link. setUp points the file directory at a temporary folder and sets a comma
 * decimal point with dot grouping. It seeds the variables, an org, an application file, an offer
 * with a letter template, and a notice linked to both. The PDF tests read the attachment back
 * through the file service and check its text and encryption.
 */
package kd.tsc.tsrsc.business.application.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import host.Host;
import host.Store;
import host.Views;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsrsc.business.application.service.IOfferLetterApplicationService;

class OfferLetterApplicationServiceImplTest {

    private final IOfferLetterApplicationService service = IOfferLetterApplicationService.getInstance();

    @TempDir
    Path dir;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.configure(JSON.parseObject("{\"guestUrl\": \"http://guest.example/offer\", \"numberFormat\": "
                + "{\"decimalPoint\": \",\", \"groupSeparator\": \".\"}, \"fileDir\": " + JSON.toJSONString(dir.toString()) + "}"));
        // Label Bonus maps to the offer's department, which the offer row leaves empty, so it
        // never gets a value. Variable 905 has no entity field and yields the link.
        Store.seed(JSON.parseObject("""
                {"hrcs_commonvariable": [
                  {"id": 901, "label": "CandName", "varmappingscene": 1070, "getvalueway": "1", "entitynumber": "tsrsc_appfilesocial", "entityfield": "name"},
                  {"id": 902, "label": "Position", "varmappingscene": 1070, "getvalueway": "1", "entitynumber": "tsrsc_offer", "entityfield": "position"},
                  {"id": 903, "label": "Salary", "varmappingscene": 1070, "getvalueway": "1", "entitynumber": "tsrsc_offer", "entityfield": "salary"},
                  {"id": 904, "label": "Bonus", "varmappingscene": 1070, "getvalueway": "1", "entitynumber": "tsrsc_offer", "entityfield": "department"},
                  {"id": 905, "number": "rese_oflr_oflk", "label": "Link", "varmappingscene": 1070, "getvalueway": "2"},
                  {"id": 906, "label": "NoticeNo", "varmappingscene": 1070, "getvalueway": "1", "entitynumber": "tsrsc_offernotice", "entityfield": "billno"},
                  {"id": 907, "label": "OrgName", "varmappingscene": 1070, "getvalueway": "1", "entitynumber": "bos_org", "entityfield": "name"}],
                 "bos_org": [{"id": 61, "name": "Acme Ltd"}],
                 "tsrsc_appfilesocial": [{"id": 21, "name": "Alice Smith"}],
                 "tsrsc_offer": [{"id": 31, "billno": "OF-7", "appfile": 21, "position": "Engineer", "salary": 12345.5,
                   "offerlettercontent_tag": "<p>Dear [CandName],</p><p>You join as <b>[Position]</b> with [Salary].[Bonus]</p>"}],
                 "tsrsc_offernotice": [{"id": 41, "billno": "ON-5", "appfile": 21, "offerbill": 31, "invaliddate": "2027-01-31",
                   "offerlettercontent_tag": "<p>stored text</p>"}]}
                """));
    }

    /** Adds the letter PDF of parent entity/id to the view and returns the bytes of the one attached file. */
    private byte[] addPdf(String viewJson, String entity, long id, String code, String fileName) throws Exception {
        IFormView view = Views.view(JSON.parseObject(viewJson));
        service.addOfferLetterPdf(view, new HRBaseServiceHelper(entity).loadOne(id), code);
        // The view must end up with exactly one attachment row. Its base data names the stored
        // attachment and gives the url the file service reads.
        DynamicObjectCollection rows = view.getModel().getDataEntity(true).getDynamicObjectCollection("attachmentfield");
        assertEquals(1, rows.size());
        DynamicObject attachment = rows.get(0).getDynamicObject("fbasedataid");
        assertEquals(fileName, Store.load("bos_attachment", attachment.getLong("id")).getString("name"));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(attachment.getString("url"))) {
            return in.readAllBytes();
        }
    }

    @Test
    void addOfferLetterPdfRendersTheOfferLetterEncryptedWithTheCode() throws Exception {
        // The file name is built from the candidate name and the offer bill number OF-7.
        byte[] pdf = addPdf("{\"entity\": \"tsrsc_offer\", \"id\": 31}", "tsrsc_offer", 31, "Pw123", "Alice Smith的录用通知书（OF-7）.pdf");
        // Code Pw123 encrypts the PDF, so opening it without a password fails.
        assertThrows(BadPasswordException.class, () -> new PdfReader(pdf));
        String text = new PdfTextExtractor(new PdfReader(pdf, "Pw123".getBytes())).getTextFromPage(1);
        // the extractor gives the text of the value spans apart from the text around them
        assertContains(text, "Dear", "Alice  Smith", "You  join  as", "Engineer", "12.345,50");
        // Bonus has no value and is dropped from the text, while salary 12345.5 shows as
        // 12.345,50.
        assertFalse(text.contains("Bonus"), text);
    }

    @Test
    void addOfferLetterPdfForANoticeTakesTheParentEditorTextTheOfferValuesTheLinkAndImages() throws Exception {
        // The image goes under attachment/img in the file directory, where the editor's
        // downloadImage path resolves.
        Files.createDirectories(dir.resolve("attachment/img"));
        Files.write(dir.resolve("attachment/img/logo.png"), Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAACgAAAAUCAIAAABwJOjs"
                + "AAAAJElEQVR4nO3NMQ0AAAwEofdvupVxCwk7uy3RrGKxWCwWi8WJB336HQ594lo5AAAAAElFTkSuQmCC"));
        // The quotes are escaped twice so that they stay escaped inside the JSON of the view
        // control.
        String editor = "<p><img src=\\\"/ierp/attachment/downloadImage/img/logo.png\\\"/></p>"
                + "<p>Hello [CandName], [Position] [NoticeNo]</p><p>Link: [Link]</p>";
        // For a notice, the letter text comes from the parent view's emailoffertext control rather
        // than the notice's stored text. Values still come from the notice's file and its offer,
        // and an empty code leaves the PDF unencrypted.
        byte[] pdf = addPdf("{\"entity\": \"tsrsc_offernotice\", \"id\": 41, \"parent\": {\"entity\": \"tsrsc_offernotice\", \"id\": 41, "
                + "\"controls\": {\"emailoffertext\": \"" + editor + "\"}}}", "tsrsc_offernotice", 41, "", "Alice Smith的录用通知书（ON-5）.pdf");

        String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
        // The link joins the configured guest address with config can_offer, notice id 41 and the
        // notice's invaliddate.
        assertContains(text, "Hello", "Alice  Smith", "Engineer", "ON-5", "http://guest.example/offer?config=can_offer&id=41&expire=2027-01-31");
        assertFalse(text.contains("stored text"), text);
        // An image object in the raw PDF shows that the editor image was embedded.
        assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).contains("/Subtype/Image"));
    }

    private static void assertContains(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), part + " in " + text);
        }
    }

    @Test
    void addOfferLetterPdfRendersEditorMarkupThatIsNotWellFormed() throws Exception {
        DynamicObject offer = Store.load("tsrsc_offer", 31L);
        // An entity and an unclosed br make this markup invalid XML, yet the letter still renders.
        offer.set("offerlettercontent_tag", "<p>Dear&nbsp;[CandName],</p><p>Welcome<br>aboard</p>");
        Store.save(offer);
        // A null code also yields an unencrypted PDF.
        byte[] pdf = addPdf("{\"entity\": \"tsrsc_offer\", \"id\": 31}", "tsrsc_offer", 31, null, "Alice Smith的录用通知书（OF-7）.pdf");
        assertContains(new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1), "Dear", "Alice  Smith", "Welcome", "aboard");
    }

    @Test
    void convertBase64ImageInlinesAttachmentImagesOfEachUrlFormAndDropsEmptyParagraphs() throws Exception {
        byte[] image = "image-bytes".getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(dir.resolve("attachment/img"));
        Files.write(dir.resolve("attachment/img/logo.png"), image);
        // Six paragraphs: one of text, one empty, then images given as a downloadImage path with a
        // query, a path query parameter, a plain path after the host, and an address on another
        // host.
        String html = "<p>Top</p><p></p><p><img src=\"http://h/ierp/attachment/downloadImage/img/logo.png?v=1\"><br></p>"
                + "<p><img src=\"http://h/img?path=/img/logo.png&v=2\"></p><p><img src=\"http://h/img/logo.png?v=3\"></p>"
                + "<p><img src=\"http://cdn/x.png\"></p>";

        String out = service.convertBase64Image(html);

        String data = "src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(image) + "\"";
        // The first three forms all resolve to img/logo.png in the file directory and become a
        // data URI of its bytes, three times in all.
        assertEquals(3, out.split(data, -1).length - 1, out);
        // The image on the other host keeps its address.
        assertTrue(out.contains("src=\"http://cdn/x.png\""), out);
        // Only the empty paragraph is dropped, leaving five of the six.
        assertEquals(5, out.split("<p>", -1).length - 1, out);
        // Wrapped in a div, the output must parse as XML, so img and br come out closed.
        DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(("<div>" + out + "</div>").getBytes(StandardCharsets.UTF_8)));
        // Empty input gives empty output.
        assertEquals("", service.convertBase64Image(""));
    }

    @Test
    void offerLetterLinkIsNullForIdZero() {
        // Id 0 yields no link at all.
        assertNull(service.getOfferLetterLinkCustomParam(0, new java.util.Date()));
    }

    @Test
    void keywordReplaceUsesTheNoticeItsOfferAndGivenEntitiesWithFormattedAmounts() {
        Map<String, Object> params = new HashMap<>();
        // For notice 41, CandName comes from its application file and Salary from its offer 31,
        // formatted as 12.345,50. OrgName comes from the extra entity map.
        String text = service.getHrKeyWordReplaceWithScene(Store.load("tsrsc_offernotice", 41L), params,
                "Dear [CandName]: [Salary] at [OrgName] [Missing] see [Link]", 1070, Map.of("bos_org", Store.load("bos_org", 61L)));
        // [Missing] matches no label and stays as written, and Link gives the notice's guest link.
        assertEquals("Dear Alice Smith: 12.345,50 at Acme Ltd [Missing] see "
                + "http://guest.example/offer?config=can_offer&id=41&expire=2027-01-31", text);

        // For an offer with no extra entities, OrgName and Link both resolve to empty text.
        assertEquals("Engineer at ", service.getHrKeyWordReplaceWithScene(Store.load("tsrsc_offer", 31L),
                new HashMap<>(), "[Position] at [OrgName][Link]", 1070));
    }

    @Test
    void templateContentWrapsValuesMarksUnresolvedLabelsInRedOrDropsThem() {
        Map<String, String> labels = Map.of("1", "Name", "2", "Bonus");
        Map<String, Object> values = Map.of("1", "R&D <x>");
        String template = "Hi [Name], [Bonus] [other]";
        // A value goes into a span with & and < escaped. A label without a value shows in a red
        // span when the flag is false. Bracketed text that is no label loses its brackets.
        assertEquals("Hi <span>R&amp;D &lt;x></span>, <span style=\"color: red;\">[Bonus]</span> other",
                OfferLetterApplicationServiceImpl.getTemplateContent(template, values, labels, false));
        // With the flag true the unresolved label is removed and its surrounding spaces stay.
        assertEquals("Hi <span>R&amp;D &lt;x></span>,  other",
                OfferLetterApplicationServiceImpl.getTemplateContent(template, values, labels, true));
    }
}
