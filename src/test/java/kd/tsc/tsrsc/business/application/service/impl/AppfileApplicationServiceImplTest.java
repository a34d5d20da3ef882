/*
 * Tests the application-file service against an embedded HTTP server and file storage under a
 * temporary folder. processAppfile builds a file, its candidate and sub-tables from row maps keyed
 * by entity and downloads linked files as attachments; saveResumeAndAtt and saveAppFileByAI turn
 * AI resume analysis rows into candidates and files; saveAttachmentToEntity stores a view's
 * uploads; extractFilename and upLoadFile work out names of downloaded files. The server starts
 * once for the class, while Host is reset and Store reseeded before each test.
 */
package kd.tsc.tsrsc.business.application.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpServer;

import host.Host;
import host.Store;
import host.Views;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrsc.business.application.service.IAppfileApplicationService;

class AppfileApplicationServiceImplTest {
    /**
     * Id the tests expect as creator and modifier of the rows the service writes; it matches
     * seeded bos_user 1.
     */
    private static final long USER = 1L;
    private static HttpServer server;
    private static String base;
    private final IAppfileApplicationService service = IAppfileApplicationService.getInstance();
    /**
     * JUnit supplies a new temporary directory per test, and setUp points the host's file storage
     * at it.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system choose a free port on the loopback interface, which is read back
        // into base once the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each path answers with a fixed body and content type; only /cd also sends a
        // Content-Disposition with a percent-encoded UTF-8 file name.
        serve("/r", "application/pdf", null, "RESUME");
        serve("/t", "text/plain", null, "TEXT");
        serve("/img", "image/png", null, "PNG");
        serve("/doc", "application/msword;charset=GBK", null, "DOC");
        serve("/bin", "application/octet-stream", null, "BIN");
        serve("/cd", "application/octet-stream", "attachment; filename*=utf-8''%E7%AE%80%E5%8E%86.docx", "CD");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void serve(String path, String type, String disposition, String body) {
        server.createContext(path, ex -> {
            // The body is sent with its exact byte length, and closing the response stream
            // completes the exchange.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", type);
            if (disposition != null) {
                ex.getResponseHeaders().add("Content-Disposition", disposition);
            }
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void setUp() {
        Host.reset();
        // Backslashes become slashes because a raw Windows path would put escape characters into
        // the hand-built JSON.
        Host.configure(JSON.parseObject("{\"fileDir\": \"" + dir.toString().replace("\\", "/") + "\"}"));
        // User 1650000000000000002 owns the existing file in the update test, and diploma
        // 3000000001 is the education id the copy test resolves.
        Store.seed(JSON.parseObject("{\"bos_user\": [{\"id\": 1}, {\"id\": 1650000000000000002}],"
                + "\"hbss_diploma\": [{\"id\": 3000000001, \"name\": \"本科\", \"enable\": \"1\", \"status\": \"C\"}]}"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<String, List<Map<String, Object>>> data(String json) {
        // Every occurrence of URL in the text is replaced by the server's base address, and
        // OrderedField keeps entity and field keys in their written order.
        return (Map) JSON.parseObject(json.replace("URL", base), Feature.OrderedField);
    }

    private static List<DynamicObject> rows(String entity, String field, Object value) {
        return Store.query(entity, new QFilter[]{new QFilter(field, "=", value)});
    }

    private static String read(String path) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            // Attachment contents are compared as UTF-8 text, matching the bodies the server
            // sends.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void processAppfileCreatesTheFileWithCandidateRowsAndDownloads() throws IOException {
        // E-1 is not stored yet, so the call creates a file; its resume, extra attachment,
        // interview feedback and exam file are all fetched from the server.
        long id = service.processAppfile(data("""
                {"tsrsc_appfile": [{"name": "Zhang", "resumeUrl": "URL/r",
                   "attachments": [{"url": "URL/cd", "fileName": "extra"}],
                   "interviewFeedbackUrl": [{"url": "URL/t", "fileName": "fb"}],
                   "examAttachments": [{"url": "URL/t", "fileName": "exam.txt"}]}],
                 "tsrsc_candidate": [{"name": "Zhang", "headsculpture": "URL/img"}],
                 "tsrsc_canprework": [{"unitname": "ACME"}]}"""), "E-1", "0");
        DynamicObject file = Store.load("tsrsc_appfilesocial", id);
        assertEquals("E-1", file.getString("thirddataid"));
        // applstatus is 1 on a new file, and initdatasource ends as 0, the value passed as third
        // argument.
        assertEquals("1", file.getString("applstatus"));
        assertEquals("0", file.getString("initdatasource"));
        assertEquals(USER, file.getLong("creator_id"));
        assertEquals(USER, file.getLong("modifier_id"));
        long cand = file.getLong("candidate_id");
        DynamicObject candidate = Store.load("tsrsc_candidate", cand);
        // File and candidate point at each other, through the file's candidate field and the
        // candidate's appfileid.
        assertEquals(id, candidate.getLong("appfileid_id"));
        String head = candidate.getString("headsculpture");
        // The head picture is downloaded into the image file service under /t1/a1/, six digits,
        // the app and entity names, images, one folder and a generated name ending in .png.
        assertTrue(head.matches("/t1/a1/\\d{6}/tsrsc/tsrsc_candidate/images/\\w+/[\\w-]+\\.png"), head);
        try (InputStream in = FileServiceFactory.getImageFileService().getInputStream(head)) {
            assertEquals("PNG", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("ACME", rows("tsrsc_canprework", "candidate", cand).get(0).getString("unitname"));
        // A contact info row is created for the candidate even though the input has none.
        assertEquals(1, rows("tsrsc_cancontactinfo", "candidate", cand).size());
        long eval = rows("tsrsc_intervieweval", "appfile", id).get(0).getLong("id");
        long exam = rows("tsrsc_exam", "appfile", id).get(0).getLong("id");
        // Collectors.toMap throws on a duplicate key, so this also checks that each panel holds
        // exactly one attachment.
        Map<String, DynamicObject> byPanel = Store.query("bos_attachment", null).stream()
                .collect(Collectors.toMap(a -> a.getString("fattachmentpanel"), a -> a));
        // The resume attachment is named with the candidate's name followed by 面试评价, and .pdf from
        // the application/pdf reply.
        assertEquals("Zhang面试评价.pdf", byPanel.get("origresume").getString("FAttachmentName"));
        assertEquals("RESUME", read(byPanel.get("origresume").getString("FFileId")));
        // The extra attachment takes its name from the Content-Disposition header rather than its
        // given fileName, and belongs to the file itself.
        assertEquals("简历.docx", byPanel.get("addinfo").getString("FAttachmentName"));
        assertEquals(String.valueOf(id), byPanel.get("addinfo").getString("FInterID"));
        // The feedback file gets .txt from text/plain added to its given name and is attached to
        // the interview evaluation row, not the file.
        assertEquals("fb.txt", byPanel.get("interveval").getString("FAttachmentName"));
        assertEquals("tsrsc_intervieweval", byPanel.get("interveval").getString("FBillType"));
        assertEquals(String.valueOf(eval), byPanel.get("interveval").getString("FInterID"));
        // The exam file is attached to the exam row created for the same application file.
        assertEquals(String.valueOf(exam), byPanel.get("examtest").getString("FInterID"));
        assertEquals("TEXT", read(byPanel.get("examtest").getString("FFileId")));
    }

    @Test
    void processAppfileRefusesAnExistingFileUnlessUpdating() {
        // A file for E-2 already exists with candidate 52, one work row and two attachments, one
        // on origresume and one on addinfo.
        Store.seed(JSON.parseObject("""
                {"tsrsc_appfile": [{"id": 51, "name": "Li", "thirddataid": "E-2", "candidate": 52, "initdatasource": "2",
                   "creator": 1650000000000000002, "manager": 1650000000000000002}],
                 "tsrsc_candidate": [{"id": 52, "name": "Li", "appfileid": 51}],
                 "tsrsc_canprework": [{"id": 53, "candidate": 52, "unitname": "Old"}],
                 "bos_attachment": [
                   {"id": 54, "FNUMBER": "old", "FBillType": "tsrsc_appfilesocial", "FInterID": "51", "fattachmentpanel": "origresume"},
                   {"id": 55, "FNUMBER": "keep", "FBillType": "tsrsc_appfilesocial", "FInterID": "51", "fattachmentpanel": "addinfo"}]}"""));
        String json = """
                {"tsrsc_appfile": [{"name": "Li", "remark": "new", "creator": 1650000000000000001, "manager": 1650000000000000001,
                   "modifier": 1650000000000000002, "resumeUrl": "URL/r"}],
                 "tsrsc_candidate": [{"name": "Li Si"}], "tsrsc_canprework": [{"unitname": "New"}]}""";
        // A null third argument refuses an existing thirddataid and leaves its rows untouched.
        KDBizException e = assertThrows(KDBizException.class, () -> service.processAppfile(data(json), "E-2", null));
        assertEquals("已存在候选人，新增失败。", e.getMessage());
        assertEquals("Old", Store.load("tsrsc_canprework", 53).getString("unitname"));

        // With 1 the same input updates file 51 in place and returns its id.
        assertEquals(51L, service.processAppfile(data(json), "E-2", "1"));
        DynamicObject file = Store.load("tsrsc_appfilesocial", 51);
        assertEquals("new", file.getString("remark"));
        // initdatasource, creator and manager keep their stored values instead of the incoming
        // ones, while modifier takes the incoming id.
        assertEquals("2", file.getString("initdatasource"));
        assertEquals(1650000000000000002L, file.getLong("creator_id"));
        assertEquals(1650000000000000002L, file.getLong("manager_id"));
        assertEquals(1650000000000000002L, file.getLong("modifier_id"));
        assertEquals("Li Si", Store.load("tsrsc_candidate", 52).getString("name"));
        List<DynamicObject> work = rows("tsrsc_canprework", "candidate", 52L);
        // Work rows are replaced rather than merged, so the old row is gone.
        assertEquals(List.of("New"), work.stream().map(w -> w.getString("unitname")).collect(Collectors.toList()));
        List<String> panels = Store.query("bos_attachment", null).stream()
                .map(a -> a.getString("FNUMBER").equals("keep") ? "keep" : a.getString("fattachmentpanel")).collect(Collectors.toList());
        // Two attachments remain: the addinfo one and a single origresume one.
        assertEquals(List.of("keep", "origresume"), panels);
    }

    @Test
    void processAppfileCopiesOnlyFittingValues() {
        String longName = "N".repeat(150);
        long id = service.processAppfile(data("""
                {"tsrsc_appfile": [{"name": "%s", "nofield": "x"}],
                 "tsrsc_candidate": [{"name": "Wu", "age": 200, "birthday": "1990-05-06", "education": 3000000001}],
                 "tsrsc_canprework": [{"unitname": "A", "subordinates": 100000}, {"unitname": "B", "subordinates": 5}]}"""
                .formatted(longName)), "E-3", "0");
        DynamicObject file = Store.load("tsrsc_appfilesocial", id);
        // A 150-character name is cut to its first 100 characters.
        assertEquals(longName.substring(0, 100), file.getString("name"));
        // Keys that match no field are dropped.
        assertNull(Store.toJson(file).get("nofield"));
        DynamicObject candidate = Store.load("tsrsc_candidate", file.getLong("candidate_id"));
        // An age of 200 that does not fit is stored as empty rather than rejected, and
        // subordinates 100000 likewise becomes null below.
        assertNull(candidate.get("age"));
        assertEquals("1990-05-06 00:00:00", Store.toJson(candidate).getString("birthday"));
        // A base data id such as the seeded diploma is stored as a reference.
        assertEquals(3000000001L, candidate.getLong("education_id"));
        assertEquals("[null, 5]", rows("tsrsc_canprework", "candidate", candidate.getLong("id")).stream()
                .map(w -> w.get("subordinates")).collect(Collectors.toList()).toString());

        // A dotted day-first birthday fails the whole call with an Invalid date format error.
        KDBizException e = assertThrows(KDBizException.class, () -> service.processAppfile(data("""
                {"tsrsc_appfile": [{"name": "X"}], "tsrsc_candidate": [{"name": "X", "birthday": "06.05.1990"}]}"""), "E-4", "0"));
        assertTrue(e.getMessage().contains("Invalid date format"), e.getMessage());

        KDBizException rejected = assertThrows(KDBizException.class, () -> service.processAppfile(data("""
                {"tsrsc_appfile": [{"name": "Y"}], "tsrsc_candidate": [{"name": "Y"}],
                 "tsrsc_canprework": [{"unitname": "C", "subordinates": "many"}]}"""), "E-5", "0"));
        // Non-numeric text for a numeric field is rejected with the entity, field and value named
        // in the message.
        assertEquals("tsrsc_canprework.subordinates cannot hold many", rejected.getMessage());
        // Nothing of the rejected call is saved, neither the file nor its work row.
        assertTrue(rows("tsrsc_appfilesocial", "thirddataid", "E-5").isEmpty());
        assertTrue(rows("tsrsc_canprework", "unitname", "C").isEmpty());
    }

    /**
     * Builds one tsrsc_rsmanalysis row on page p1, with the parsed result stored as a JSON string
     * in result_tag, or null when none is given.
     */
    private static String analysis(long id, boolean status, String attachment, String uid, Object result) {
        JSONObject row = new JSONObject();
        row.put("id", id);
        row.put("pageId", "p1");
        row.put("status", status);
        row.put("attachmentname", attachment);
        row.put("attachmentuid", uid);
        row.put("result_tag", result == null ? null : JSON.toJSONString(result));
        return row.toJSONString();
    }

    @Test
    void saveResumeAndAttFillsTheCandidateAndReplacesSubTables() throws Exception {
        // llmInfo codes cf1 to cf8 carry the basic fields, while tables t4 and t5 carry the work
        // and project rows, keyed by tf column codes.
        Object result = JSON.parse("""
                {"data": {"extractData": {
                  "llmInfo": {"cf1": [{"text": "王五"}], "cf2": [{"text": "男"}], "cf5": [{"text": "1992/03/04"}],
                              "cf6": [{"text": "151"}], "cf7": [{"text": "120"}], "cf8": [{"text": "Shenzhen"}]},
                  "llmTableInfo": {
                    "t4": [{"cells": {"tf1": {"text": "2015-01-01"}, "tf2": {"text": "2099/12/31"}, "tf3": {"text": "深圳"},
                       "tf4": {"text": "软件"}, "tf5": {"text": "R&D"}, "tf6": {"text": "Dev"}, "tf7": {"text": "12"},
                       "tf8": {"text": "CTO"}, "tf9": {"text": "move"}, "tf10": {"text": "desc"}, "tf11": {"text": "ACME"}}}],
                    "t5": [{"cells": {"tf1": {"text": "2017/01/01"}, "tf2": {"text": "2016/01/01"}, "tf3": {"text": "P"},
                       "tf4": {"text": "Lead"}, "tf5": {"text": "d"}}},
                       {"cells": {"tf3": {"text": null}, "tf4": {"text": null}, "tf5": {"text": null}}}]}}}}""");
        // Two sex rows share the name 男 and only 72 is enabled; 深圳 is the admin division the work
        // row's city resolves to.
        Store.seed(JSON.parseObject("""
                {"hbss_sex": [{"id": 71, "name": "男", "enable": "0", "status": "C"}, {"id": 72, "name": "男", "enable": "1", "status": "C"}],
                 "bd_admindivision": [{"id": 73, "name": "深圳", "enable": "1", "status": "C"}],
                 "hbss_industrytype": [{"id": 74, "name": "软件", "enable": "1", "status": "A"}],
                 "tsrsc_candidate": [{"id": 60, "name": "old"}],
                 "tsrsc_canprework": [{"id": 61, "candidate": 60, "unitname": "Old"}],
                 "tsrsc_rsmanalysis": [%s]}""".formatted(analysis(81, true, "ww.pdf", "u1", result))));
        // Candidate id 60 is passed, so that candidate is filled instead of a new one being made.
        OperationResult r = service.saveResumeAndAtt(Store.load("tsrsc_rsmanalysis", 81), 60);
        assertTrue(r.isSuccess());
        assertEquals(List.of(60L), r.getSuccessPkIds());
        JSONObject cand = Store.toJson(Store.load("tsrsc_candidate", 60));
        assertEquals("王五", cand.getString("name"));
        // Lookup by name picks the enabled row 72 over the disabled 71.
        assertEquals(72L, cand.getLongValue("gender"));
        // A slash-separated date is accepted and stored at midnight.
        assertEquals("1992-03-04 00:00:00", cand.getString("birthday"));
        // With cf6 at 151 and cf7 at 120, the candidate ends with no age and a zero workexp.
        assertNull(cand.get("age"));
        assertEquals(0, cand.getBigDecimal("workexp").signum());
        assertEquals("Shenzhen", cand.getString("location"));
        List<DynamicObject> work = rows("tsrsc_canprework", "candidate", 60L);
        // The existing work row 61 is replaced by the single parsed row.
        assertEquals(1, work.size());
        // A far-future end date sets isuntilnow, and the industry text 软件 leaves no industry field
        // even though a status A row carries that name.
        assertEquals(JSON.parseObject("""
                {"candidate": 60, "startdate": "2015-01-01 00:00:00", "enddate": "2099-12-31 00:00:00", "isuntilnow": true,
                 "jobcityid": 73, "department": "R&D", "position": "Dev", "subordinates": 12, "reportposition": "CTO",
                 "quitreason": "move", "description": "desc", "unitname": "ACME"}"""),
                JSON.parseObject(Store.toJson(work.get(0)).fluentRemove("id").toJSONString()));
        List<DynamicObject> projects = rows("tsrsc_canprojectexp", "candidate", 60L);
        // The project row whose start follows its end keeps both dates empty, and the row with
        // only null cells is not saved.
        assertEquals(1, projects.size());
        assertNull(projects.get(0).get("startdate"));
        assertNull(projects.get(0).get("enddate"));
    }

    @Test
    void saveResumeAndAttReturnsTheFailureOfARejectedResumeSave() throws Exception {
        // A 101-character location is too long here, where processAppfile instead cut an overlong
        // name.
        Object result = JSON.parse("{\"data\": {\"extractData\": {\"llmInfo\": {\"cf8\": [{\"text\": \"%s\"}]}, "
                .formatted("L".repeat(101)) + "\"llmTableInfo\": {\"t1\": [{\"cells\": {\"tf1\": {\"text\": \"138\"}}}]}}}}");
        Store.seed(JSON.parseObject("{\"tsrsc_rsmanalysis\": [%s]}".formatted(analysis(81, true, "a.pdf", "u1", result))));
        OperationResult r = service.saveResumeAndAtt(Store.load("tsrsc_rsmanalysis", 81), 0);
        // The rejection comes back as an unsuccessful OperationResult, not an exception, and
        // neither candidate nor contact info is saved.
        assertFalse(r.isSuccess());
        assertTrue(r.getMessage().startsWith("tsrsc_candidate.location cannot hold"), r.getMessage());
        assertTrue(Store.query("tsrsc_candidate", null).isEmpty());
        assertTrue(Store.query("tsrsc_cancontactinfo", null).isEmpty());
    }

    @Test
    void saveResumeAndAttFallsBackOnFailedOrEmptyAnalysis() throws Exception {
        // Row 81 is a failed analysis, 82 succeeded with no result and 83 succeeded with an empty
        // extractData.
        Store.seed(JSON.parseObject("{\"tsrsc_rsmanalysis\": [%s, %s, %s]}".formatted(
                analysis(81, false, "zhao.liu.docx", "u1", null), analysis(82, true, "a.pdf", "u2", null),
                analysis(83, true, "qian.pdf", "u3", JSON.parse("{\"data\": {\"extractData\": {}}}")))));
        OperationResult failed = service.saveResumeAndAtt(Store.load("tsrsc_rsmanalysis", 81), 0);
        long cand = (Long) failed.getSuccessPkIds().get(0);
        // Without a usable analysis the candidate is named after the attachment name up to its
        // first dot.
        assertEquals("zhao", Store.load("tsrsc_candidate", cand).getString("name"));
        assertEquals(1, rows("tsrsc_cancontactinfo", "candidate", cand).size());

        OperationResult empty = service.saveResumeAndAtt(Store.load("tsrsc_rsmanalysis", 82), 0);
        assertFalse(empty.isSuccess());
        // A successful status with no result gives an unsuccessful result with this message.
        assertEquals("analysis result is null", empty.getMessage());

        OperationResult noTables = service.saveResumeAndAtt(Store.load("tsrsc_rsmanalysis", 83), 0);
        // With no tables the message says so, yet the candidate is still saved and named from the
        // attachment.
        assertEquals("附表解析内容为空。", noTables.getMessage());
        assertEquals("qian", Store.load("tsrsc_candidate", noTables.getSuccessPkIds().get(0)).getString("name"));
    }

    /**
     * Puts the text into the temporary file cache with a lifetime argument of 60 and returns its
     * URL, which the service has to copy into attachment storage.
     */
    private static String temp(String name, String body) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name, new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), 60);
    }

    /**
     * Turns flat uid, name and url triples into mutable maps, the shape the upload list takes.
     */
    private static List<Map<String, Object>> attachments(String... uidNameUrl) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < uidNameUrl.length; i += 3) {
            list.add(new HashMap<>(Map.of("uid", uidNameUrl[i], "name", uidNameUrl[i + 1], "url", uidNameUrl[i + 2])));
        }
        return list;
    }

    @Test
    void saveAppFileByAICreatesAFilePerAnalysedResume() throws IOException {
        Object result = JSON.parse("{\"data\": {\"extractData\": {\"llmInfo\": {\"cf1\": [{\"text\": \"王五\"}]},"
                + "\"llmTableInfo\": {\"t1\": [{\"cells\": {\"tf1\": {\"text\": \"138\"}}}]}}}}");
        // Rows 81 and 82 belong to page p1, one parsed and one failed; row 83 is moved to page p2
        // by replacing its page id.
        Store.seed(JSON.parseObject("{\"tsrsc_rsmanalysis\": [%s, %s, %s]}".formatted(analysis(81, true, "ww.pdf", "u1", result),
                analysis(82, false, "zhao.doc", "u2", null), analysis(83, false, "other.doc", "u3", null).replace("p1", "p2"))));
        DynamicObject model = Store.fromJson("tsrsc_appfilesocial", JSON.parseObject("{\"position\": \"Engineer\"}"));
        // The model's fields, here position, are copied into every created file.
        service.saveAppFileByAI("p1", attachments("u1", "ww.pdf", temp("ww.pdf", "WW"), "u2", "zhao.doc", "/x/zhao.doc"), model);

        List<DynamicObject> files = Store.query("tsrsc_appfilesocial", null);
        // One file per upload on the page: the parsed upload takes the analysed name, the failed
        // one the name before its first dot, and row 83 on p2 is ignored.
        assertEquals(List.of("zhao", "王五"), files.stream().map(f -> f.getString("name")).sorted().collect(Collectors.toList()));
        for (DynamicObject file : files) {
            long id = file.getLong("id");
            long cand = file.getLong("candidate_id");
            assertEquals("Engineer", file.getString("position"));
            assertEquals(id, Store.load("tsrsc_candidate", cand).getLong("appfileid_id"));
            assertEquals(1, rows("tsrsc_cancontactinfo", "candidate", cand).size());
            // Each candidate also gets one contact info row and one intention row, and each file
            // one interview evaluation row.
            assertEquals(1, rows("tsrsc_intention", "candidate", cand).size());
            assertEquals(1, rows("tsrsc_intervieweval", "appfile", id).size());
            DynamicObject att = rows("bos_attachment", "FInterID", String.valueOf(id)).get(0);
            assertEquals("origresume", att.getString("fattachmentpanel"));
            assertEquals(USER, att.getLong("FCREATEMEN_id"));
        }
        assertEquals(2, Store.query("tsrsc_candidate", null).size());
        String url = rows("bos_attachment", "FNUMBER", "u1").get(0).getString("FFileId");
        // An upload held in the temporary cache is copied into attachment storage, while one that
        // already has a storage path keeps it.
        assertFalse(url.contains("tempfile"), url);
        assertEquals("WW", read(url));
        assertEquals("/x/zhao.doc", rows("bos_attachment", "FNUMBER", "u2").get(0).getString("FFileId"));

        Store.seed(JSON.parseObject("{\"tsrsc_rsmanalysis\": [%s]}".formatted(analysis(84, false, "gone.doc", "u9", null).replace("p1", "p3"))));
        // When the page has analysis rows but none matches an upload's uid, no file is created.
        service.saveAppFileByAI("p3", attachments("u1", "ww.pdf", "/x/ww.pdf"), model);
        assertEquals(2, Store.query("tsrsc_appfilesocial", null).size());
    }

    @Test
    void saveAppFileByAIWithoutAnalysisNamesFilesAfterTheUploads() {
        DynamicObject model = Store.fromJson("tsrsc_appfilesocial", new JSONObject());
        String longName = "L".repeat(120) + ".pdf";
        // With no analysis rows for the page, a file is created for each upload, in upload order.
        service.saveAppFileByAI("p9", attachments("u1", "sun.qi.pdf", "/x/sun.pdf", "u2", longName, "/x/l.pdf"), model);
        List<DynamicObject> files = Store.query("tsrsc_appfilesocial", null);
        // Names stop at the first dot and are cut to 99 characters.
        assertEquals(List.of("sun", "L".repeat(99)), files.stream().map(f -> f.getString("name")).collect(Collectors.toList()));
        assertEquals("sun.qi.pdf", rows("bos_attachment", "FInterID", files.get(0).getString("id")).get(0).getString("FAttachmentName"));

        // An empty upload list and an empty page id are each refused with their own message.
        KDBizException none = assertThrows(KDBizException.class, () -> service.saveAppFileByAI("p9", new ArrayList<>(), model));
        assertEquals("请先上传附件。", none.getMessage());
        KDBizException expired = assertThrows(KDBizException.class,
                () -> service.saveAppFileByAI("", attachments("u1", "a.pdf", "/x/a.pdf"), model));
        assertEquals("页面已过期，请重新刷新页面。", expired.getMessage());
    }

    @Test
    void saveAttachmentToEntityUploadsThePanelFiles() throws IOException {
        // The view's entity and the panel's uploads come from this JSON; a1 sits in the temporary
        // cache while a2 already has a storage path.
        JSONObject view = JSON.parseObject("""
                {"entity": "tsrsc_exam", "controls": {"attachmentpanel": [{"uid": "a1", "name": "score.pdf", "url": "%s"},
                  {"uid": "a2", "name": "k.txt", "url": "/y/k.txt"}]}}""".formatted(temp("score.pdf", "SCORE")));
        service.saveAttachmentToEntity(Views.view(view), "attachmentpanel", 91L);
        List<DynamicObject> atts = rows("bos_attachment", "FInterID", "91");
        // One attachment row per upload, in panel order, with the uid as FNUMBER and record id 91
        // as FInterID.
        assertEquals(List.of("a1", "a2"), atts.stream().map(a -> a.getString("FNUMBER")).collect(Collectors.toList()));
        for (DynamicObject att : atts) {
            assertEquals("tsrsc_exam", att.getString("FBillType"));
            assertEquals("attachmentpanel", att.getString("fattachmentpanel"));
            assertEquals(USER, att.getLong("FCREATEMEN_id"));
            assertNotNull(att.getDate("FModifyTime"));
        }
        assertEquals("SCORE", read(atts.get(0).getString("FFileId")));
        // The cached file is copied into storage, and the existing path is kept as is.
        assertEquals("/y/k.txt", atts.get(1).getString("FFileId"));
    }

    @Test
    void fileNamesComeFromDispositionOrContentType() {
        // filename* is percent-decoded as UTF-8, a quoted filename is percent-decoded too, and
        // only the last path segment survives, so ../../etc/x.pdf gives x.pdf.
        assertEquals("简历.docx", AppfileApplicationServiceImpl.extractFilename("attachment; filename*=UTF-8''%E7%AE%80%E5%8E%86.docx"));
        assertEquals("a b.pdf", AppfileApplicationServiceImpl.extractFilename("attachment; filename=\"a%20b.pdf\""));
        assertEquals("x.pdf", AppfileApplicationServiceImpl.extractFilename("attachment; filename=\"../../etc/x.pdf\""));
        // Without a filename parameter, or without a header at all, the result is null.
        assertNull(AppfileApplicationServiceImpl.extractFilename("inline"));
        assertNull(AppfileApplicationServiceImpl.extractFilename(null));

        Map<String, Object> doc = upload("/doc", "cv");
        // A name with no extension gets one from the content type, charset ignored, so
        // application/msword gives .doc; fileSize is the 3-byte body.
        assertEquals("cv.doc", doc.get("fileName"));
        assertEquals(3L, doc.get("fileSize"));
        // A name that already has an extension keeps it, and a Content-Disposition name overrides
        // the given one.
        assertEquals("cv.keep", upload("/doc", "cv.keep").get("fileName"));
        assertEquals("简历.docx", upload("/cd", "cv").get("fileName"));
        // With octet-stream and no disposition name, upLoadFile returns null.
        assertNull(upload("/bin", "cv"));
    }

    private static Map<String, Object> upload(String path, String fileName) {
        // Builds the parameter map for upLoadFile from the server URL for the path, record id 1,
        // the given file name, app tsrsc and form tsrsc_appfilesocial.
        HashMap<String, Object> params = new HashMap<>(Map.of("urlStr", base + path, "pkId", 1L,
                "fileName", fileName, "appId", "tsrsc", "formId", "tsrsc_appfilesocial"));
        return AppfileApplicationServiceImpl.upLoadFile(params, 0);
    }
}
