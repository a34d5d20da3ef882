/* Stand-in of the host platform, written from this module's calls. */
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class CustomDynamicObjectJsonSerializer {
    public static DynamicObject parseDynamicObjectJson(String json, String entityNumber) {
        return Store.fromJson(entityNumber, JSON.parseObject(json));
    }
}
