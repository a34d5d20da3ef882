/*
 * Drives the offer notice service. It opens notice and reply pages and keeps the latest flag and
 * status of a file's notices. It also checks a candidate's id against a phone or email, sends a
 * notice over each channel row, and starts the partner flows on send and on accept. Each test
 * resets the host, seeds the in-memory store and compares the host's call record or the stored
 * rows with the expected entries.
 */
package kd.tsc.tsrsc.business.application.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.Store;
import host.Views;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;

class OfferNoticeApplicationServiceImplTest {

    private final IOfferNoticeApplicationService service = IOfferNoticeApplicationService.getInstance();

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    /**
     * Opens the notice page from a bill view of file 9 rather than a list, with no successful ids
     * and only the given permission. The file id therefore comes from the view itself.
     */
    private void openInBillView(String permission) {
        Host.configure(JSON.parseObject("{\"permissions\": [\"" + permission + "\"]}"));
        Store.seed(JSON.parseObject("{\"tsrsc_appfilesocial\": [{\"id\": 9}]}"));
        service.openHirePage(Views.plugin(JSON.parseObject("{\"entity\": \"tsrsc_appfilesocial\", \"id\": 9}")), "newnotice",
                Views.afterDoOperation(JSON.parseObject("{\"successPkIds\": []}")));
    }

    @Test
    void openHirePageInBillViewOpensNoticeForTheFile() {
        openInBillView("tsrsc_offernotice");
        assertEquals(List.of("form tsrsc_offernotice MainNewTabPage {\"appFileId\":9}"), Host.record());
    }

    @Test
    void openHirePageWithoutViewPermissionNotifiesError() {
        openInBillView("tsrsc_offer");
        // The offer permission alone is not enough: the service posts an error notification
        // instead of opening a form.
        assertEquals(List.of("notification error 无\"录用通知\"的\"查询\"权限，请联系管理员。"), Host.record());
    }

    @Test
    void handleOpenAnswerNoticeOpensReplyModally() {
        service.handleOpenAnswerNotice(Views.plugin(JSON.parseObject("{\"entity\": \"tsrsc_offernotice\"}")), 9, 7);
        // The reply form opens modally with file id 9 and notice id 7 as parameters.
        assertEquals(List.of("form tsrsc_offerreply Modal {\"appfileId\":9,\"noticeId\":7}"), Host.record());
    }

    @Test
    void updateIslatestAndUpdateInvalidTouchOnlyNoticesOfTheFiles() {
        Store.seed(JSON.parseObject("""
            {"tsrsc_appfilesocial": [{"id": 9}, {"id": 8}],
             "tsrsc_offernotice": [{"id": 3, "appfile": 9, "billstatus": "I", "islatest": true},
              {"id": 4, "appfile": 9, "billstatus": "B", "islatest": true}, {"id": 5, "appfile": 9, "billstatus": "H"},
              {"id": 6, "appfile": 8, "billstatus": "I", "islatest": true}]}"""));
        // Marking notice 4 latest clears notice 3 of the same file 9 and leaves notice 6 of file 8
        // alone.
        service.updateIslatest(new DynamicObject[]{Store.load("tsrsc_offernotice", 4)});
        assertFalse(Store.load("tsrsc_offernotice", 3).getBoolean("islatest"));
        assertTrue(Store.load("tsrsc_offernotice", 4).getBoolean("islatest"));
        assertTrue(Store.load("tsrsc_offernotice", 6).getBoolean("islatest"));
        service.updateInvalid(new DynamicObject[]{Store.load("tsrsc_appfilesocial", 9)});
        DynamicObject n3 = Store.load("tsrsc_offernotice", 3);
        DynamicObject n5 = Store.load("tsrsc_offernotice", 5);
        assertEquals("L", n3.getString("billstatus"));
        assertEquals("L", n5.getString("billstatus"));
        assertNotNull(n3.getDate("noticeinvaliddate"));
        assertEquals(n3.getDate("noticeinvaliddate"), n5.getDate("noticeinvaliddate"));
        assertEquals("B", Store.load("tsrsc_offernotice", 4).getString("billstatus"));
        assertEquals("I", Store.load("tsrsc_offernotice", 6).getString("billstatus"));
    }

    @Test
    void lookupsAndCandidateChecks() {
        Store.seed(JSON.parseObject("""
            {"tsrsc_offernotice": [{"id": 3, "appfile": 9, "billstatus": "C"},
              {"id": 4, "appfile": 9, "billstatus": "I", "sendphone": "+86-138", "sendemail": "a@b.cn"}]}"""));
        // File 9 gives notice 4, and file 8, which has no notices, gives null.
        assertEquals(4, service.queryRecentDy(9).getLong("id"));
        assertNull(service.queryRecentDy(8));
        // The id is trimmed and dashes in the phone are ignored, so " 4" with +86138 matches the
        // stored +86-138.
        assertTrue(service.checkUserIdAndPhone(" 4", "+86138"));
        assertTrue(service.checkUserIdAndPhone("4", "+86-138"));
        assertFalse(service.checkUserIdAndPhone("4", "+86-139"));
        // An empty id fails, and so does id 99, which has no notice.
        assertFalse(service.checkUserIdAndPhone("", "+86-138"));
        assertFalse(service.checkUserIdAndPhone("99", "+86-138"));
        assertTrue(service.checkUserIdAndEmail("4", "a@b.cn"));
        // Email must match exactly, case included, and a null email fails.
        assertFalse(service.checkUserIdAndEmail("4", "A@b.cn"));
        assertFalse(service.checkUserIdAndEmail("4", null));
        // Notice 3 stores no phone or email, so neither check passes for it.
        assertFalse(service.checkUserIdAndPhone("3", "+86-138"));
        assertFalse(service.checkUserIdAndEmail("3", "a@b.cn"));
    }

    /**
     * Links the file's third-party id 3001 through a data sync row to partner tenant 41, whose
     * process id p1 becomes the suffix of the flow name.
     */
    private static final String FILE_AND_PARTNER = """
        "tsrsc_appfilesocial": [{"id": 9, "name": "Li Lei", "thirdsys": "0", "thirddataid": "3001"}],
        "tsrsc_partnertenant": [{"id": 41, "processid": "p1"}],
        "tsrsc_datasync": [{"id": 42, "applicantionid": "3001", "partnertenant": 41}],
        """;

    @Test
    void sendOfferSendsEachChannelRowWithVariablesThenStartsPartnerFlow(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("attachment/offer"));
        Files.writeString(dir.resolve("attachment/offer/terms.pdf"), "PDF");
        // Only the send flow ending in p1 is registered, and attachment urls resolve under the
        // temporary directory.
        Host.configure(JSON.parseObject("{\"flows\": [\"tsrsc_moka_offer_send_p1\"], \"guestUrl\": \"https://g\", \"fileDir\": \""
                + dir.toString().replace("\\", "/") + "\", \"numberFormat\": {\"decimalPoint\": \",\", \"groupSeparator\": \".\"}}"));
        Store.seed(JSON.parseObject("{" + FILE_AND_PARTNER + """
            "bos_attachment": [{"id": 51, "name": "terms.pdf", "url": "/offer/terms.pdf"}],
            "tsrsc_offer": [{"id": 5, "appfile": 9, "salary": 12345.6}],
            "hrcs_commonvariable": [
              {"id": 21, "varmappingscene": 1090, "getvalueway": "1", "entitynumber": "tsrsc_appfilesocial", "entityfield": "name"},
              {"id": 22, "varmappingscene": 1090, "getvalueway": "1", "entitynumber": "tsrsc_offer", "entityfield": "salary"},
              {"id": 23, "varmappingscene": 1090, "number": "rese_oflr_oflk", "getvalueway": "2"}],
            "tsrsc_offernotice": [{"id": 7, "appfile": 9, "offerbill": 5, "invaliddate": "2027-01-31", "entryentity": [
              {"category": "email", "channelid": 3, "noticetype": "1", "emailtitle": "Offer [N]",
               "emailtempcontext_tag": "<p>[N]: [S] [L] [X]</p>", "emailrecentry": [{"emailrecipient": "li@x.cn"}],
               "emailccpersonentry": [{"emailccperson": "hr@x.cn"}], "attachmentfield": [{"fbasedataid": 51}]},
              {"category": "sms", "channelid": 4, "smstempcontext": "[N] [L]", "smsrecipiententry": [{"smsrecipient": "+86-138"}]}]}]}"""));
        // The id list picks variables 21 to 23, and the map gives each id's label. X belongs to id
        // 24, which has no variable, so [X] becomes empty text.
        service.sendOffer(List.of(21L, 22L, 23L), Map.of("21", "N", "22", "S", "23", "L", "24", "X"),
                Store.load("tsrsc_offernotice", 7));
        String link = "https://g?config=can_offer&id=7&expire=2027-01-31";
        // The email carries its channel id, recipients, cc, the filled title and content with
        // salary 12345.6 as 12.345,60, and the attachment's name. The SMS has no cc and an empty
        // title.
        assertEquals(List.of("message EMAIL {\"channelNumber\":\"3\",\"receivers\":[\"li@x.cn\"],\"cc\":[\"hr@x.cn\"],"
                        + "\"title\":\"Offer Li Lei\",\"content\":\"<p>Li Lei: 12.345,60 " + link + " </p>\",\"attachments\":[\"terms.pdf\"]}",
                "message SMS {\"channelNumber\":\"4\",\"receivers\":[\"+86-138\"],\"cc\":[],\"title\":\"\",\"content\":\"Li Lei "
                        + link + "\",\"attachments\":[]}",
                "flow start tsrsc_moka_offer_send_p1 [3001,[\"hr@x.cn\"]]"), Host.record());
    }

    /**
     * Seeds one SMS row for the given file and sends it with no variables. It returns the record
     * after the SMS message, which leaves only flow entries.
     */
    private List<String> sendSms(String appfile) {
        Store.seed(JSON.parseObject("{\"tsrsc_appfilesocial\": [" + appfile + "], \"tsrsc_offernotice\": [{\"id\": 7, \"appfile\": 9,"
                + " \"entryentity\": [{\"category\": \"sms\", \"smstempcontext\": \"hi\"}]}]}"));
        service.sendOffer(List.of(), Map.of(), Store.load("tsrsc_offernotice", 7));
        return Host.record().subList(1, Host.record().size());
    }

    @Test
    void sendOfferFlowFallsBackToPreOrNone() {
        Host.configure(JSON.parseObject("{\"flows\": [\"tsrsc_moka_offer_send_pre\"]}"));
        // No data sync row exists here, so no process id is found. The flow ending in pre runs
        // instead, with an empty cc list.
        assertEquals(List.of("flow start tsrsc_moka_offer_send_pre [3001,[]]"),
                sendSms("{\"id\": 9, \"thirdsys\": \"0\", \"thirddataid\": \"3001\"}"));
        Host.reset();
        // After a reset that also drops the registered flows, and with no third-party id on the
        // file, no flow entry is recorded.
        assertEquals(List.of(), sendSms("{\"id\": 9, \"thirdsys\": \"0\"}"));
    }

    @Test
    void offerAcceptStartsAcceptedFlowAndRestoresContext() {
        Host.configure(JSON.parseObject("{\"flows\": [\"tsrsc_moka_offer_accepted_p1\", \"tsrsc_moka_offer_accepted_pre\"]}"));
        Store.seed(JSON.parseObject("{" + FILE_AND_PARTNER + """
            "tsrsc_offernotice": [{"id": 7, "appfile": 9}]}"""));
        RequestContext caller = RequestContext.get();
        // With the data sync row present, the p1 accepted flow gets the third-party id and the
        // accept value 1.
        service.offerAccept(Store.load("tsrsc_offernotice", 7), 1);
        assertEquals(List.of("flow start tsrsc_moka_offer_accepted_p1 [3001,1]"), Host.record());
        // The caller's request context is the one in place after the call.
        assertEquals(caller, RequestContext.get());
        // With the data sync rows gone, the pre flow runs and receives 0.
        Store.delete("tsrsc_datasync", null);
        service.offerAccept(Store.load("tsrsc_offernotice", 7), 0);
        assertEquals("flow start tsrsc_moka_offer_accepted_pre [3001,0]", Host.record().get(1));
    }
}
