package kd.tsc.tsrsc.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

class OfferLetterInvldTaskTest {

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    @Test
    void expiresSentNoticesPastTheirInvalidDate() {
        Store.seed(JSON.parseObject("""
                {"tsrsc_offernotice": [
                  {"id": 31, "billstatus": "C", "invaliddate": "2020-01-01"},
                  {"id": 32, "billstatus": "H", "invaliddate": "2020-01-01"},
                  {"id": 33, "billstatus": "I", "invaliddate": "2099-01-01"},
                  {"id": 34, "billstatus": "A", "invaliddate": "2020-01-01"}]}"""));
        new OfferLetterInvldTask().execute(RequestContext.get(), null);
        // Store.query walks each table's rows in id order, so the list lines up with ids 31 to 34.
        List<DynamicObject> rows = Store.query("tsrsc_offernotice", null);
        assertEquals(List.of("L", "L", "I", "A"), rows.stream().map(r -> r.getString("billstatus")).toList());
        assertNotNull(rows.get(0).getDate("noticeinvaliddate"));
        // Both expired notices must carry the same noticeinvaliddate value.
        assertEquals(rows.get(0).getDate("noticeinvaliddate"), rows.get(1).getDate("noticeinvaliddate"));
        assertNull(rows.get(2).getDate("noticeinvaliddate"));
        assertNull(rows.get(3).getDate("noticeinvaliddate"));
    }
}
