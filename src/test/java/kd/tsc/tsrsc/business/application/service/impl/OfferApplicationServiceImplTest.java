/*
 * Drives the offer application service through four jobs: opening the offer page after an
 * operation, keeping one latest offer per application file, finding offers by file or related row,
 * and formatting amount variables. Each test resets the host and seeds the in-memory store. It
 * calls one service method, then reads the result from the store, the host's call record or the
 * changed parameter map.
 */
package kd.tsc.tsrsc.business.application.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.Store;
import host.Views;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tsc.tsrsc.business.application.service.IOfferApplicationService;

class OfferApplicationServiceImplTest {

    private final IOfferApplicationService service = IOfferApplicationService.getInstance();

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    @Test
    void openHirePageInListOpensOfferForFirstPkOnlyOnNewoffer() {
        Host.configure(JSON.parseObject("{\"permissions\": [\"tsrsc_offer\"]}"));
        AbstractFormPlugin plugin = Views.plugin(JSON.parseObject("{\"entity\": \"tsrsc_appfilesocial\", \"list\": true}"));
        // Only newoffer opens a page, and only for the first successful id: 9 opens and 10 is
        // ignored.
        service.openHirePage(plugin, "newoffer", Views.afterDoOperation(JSON.parseObject("{\"successPkIds\": [9, 10]}")));
        // Save opens nothing, nor does newoffer with no successful ids, so the record holds one
        // form entry that passes appFileId 9.
        service.openHirePage(plugin, "save", Views.afterDoOperation(JSON.parseObject("{\"successPkIds\": [9]}")));
        service.openHirePage(plugin, "newoffer", Views.afterDoOperation(JSON.parseObject("{\"successPkIds\": []}")));
        assertEquals(List.of("form tsrsc_offer MainNewTabPage {\"appFileId\":9}"), Host.record());
    }

    @Test
    void updateIslatestClearsOtherOffersOfSameFile() {
        Store.seed(JSON.parseObject("""
            {"tsrsc_offer": [{"id": 3, "appfile": 9, "islatest": true}, {"id": 4, "appfile": 9, "islatest": true},
              {"id": 5, "appfile": 8, "islatest": true}]}"""));
        // Marking offer 4 latest clears the flag on offer 3 of the same file 9 and leaves offer 5
        // of file 8 alone.
        service.updateIslatest(new kd.bos.dataentity.entity.DynamicObject[]{Store.load("tsrsc_offer", 4)});
        assertFalse(Store.load("tsrsc_offer", 3).getBoolean("islatest"));
        assertTrue(Store.load("tsrsc_offer", 4).getBoolean("islatest"));
        assertTrue(Store.load("tsrsc_offer", 5).getBoolean("islatest"));
    }

    @Test
    void lookupsFindRecentOfferAndResolveOfferIds() {
        Store.seed(JSON.parseObject("""
            {"tsrsc_offer": [{"id": 3, "appfile": 9, "billstatus": "C", "modifytime": "2026-01-02 10:00:00"},
              {"id": 4, "appfile": 9, "billstatus": "H", "modifytime": "2026-03-01 10:00:00"},
              {"id": 5, "appfile": 9, "billstatus": "B", "modifytime": "2026-05-01 10:00:00"},
              {"id": 6, "appfile": 8, "billstatus": "C", "modifytime": "2026-06-01 10:00:00"}],
             "tsrsc_offernotice": [{"id": 7, "offerbill": 3}], "tsrsc_appfilesocial": [{"id": 9}]}"""));
        // Offer 5 is the newest of file 9 yet is not returned, so its status B keeps it out. Of
        // offers 3 and 4, the later-modified 4 wins. Offer 6 belongs to file 8.
        assertEquals(4, service.queryRecentTempDy(9).getLong("id"));
        // An offer resolves to its own id, a notice to its offerbill, and any other entity to 0.
        assertEquals(3, service.resolveOfferId(Store.load("tsrsc_offer", 3)));
        assertEquals(3, service.resolveOfferId(Store.load("tsrsc_offernotice", 7)));
        assertEquals(0, service.resolveOfferId(Store.load("tsrsc_appfilesocial", 9)));
    }

    @Test
    void formatAmountVariablesRoundsAndGroupsOnlyDecimalFieldsOfScene() {
        Host.configure(JSON.parseObject("{\"numberFormat\": {\"decimalPoint\": \",\", \"groupSeparator\": \".\"}}"));
        Store.seed(JSON.parseObject("""
            {"hrcs_commonvariable": [
              {"id": 21, "varmappingscene": 1090, "getvalueway": "1", "entitynumber": "tsrsc_offer", "entityfield": "salary"},
              {"id": 22, "varmappingscene": 1090, "getvalueway": "1", "entitynumber": "tsrsc_offer", "entityfield": "salaryentry.amount"},
              {"id": 23, "varmappingscene": 1090, "getvalueway": "1", "entitynumber": "tsrsc_offer", "entityfield": "billno"},
              {"id": 24, "varmappingscene": 1090, "getvalueway": "1", "entitynumber": "tsrsc_offer", "entityfield": "salary"},
              {"id": 25, "varmappingscene": 1090, "getvalueway": "2", "entitynumber": "tsrsc_offer", "entityfield": "salary"},
              {"id": 26, "varmappingscene": 7, "getvalueway": "1", "entitynumber": "tsrsc_offer", "entityfield": "salary"}]}"""));
        Map<String, Object> params = new HashMap<>(Map.of("21", "1234567.565", "22", "5000", "23", "12345",
                "24", "abc", "25", "5000", "26", "5000"));
        // Only variables of scene 1090 with getvalueway "1" and a numeric value in a decimal field
        // change. 1234567.565 rounds up to two places and is grouped as 1.234.567,57 with the
        // configured separators. 5000 from the entry field salaryentry.amount becomes 5.000,00.
        service.formatAmountVariables(1090, params);
        // The text field billno, the non-numeric "abc", getvalueway "2" and scene 7 all keep their
        // raw values.
        assertEquals(Map.of("21", "1.234.567,57", "22", "5.000,00", "23", "12345",
                "24", "abc", "25", "5000", "26", "5000"), params);
    }
}
