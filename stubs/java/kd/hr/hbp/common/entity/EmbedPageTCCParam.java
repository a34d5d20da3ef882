/* Stand-in of the host platform, written from this module's calls. */
package kd.hr.hbp.common.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class EmbedPageTCCParam {
    private String formId;
    private String parentFormId;
    private String operationKey;
    private long transactionId;
    private DynamicObject dynamicObject;
    private DynamicObject parentDynamicObject;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public void setParentDynamicObject(DynamicObject parentDynamicObject) {
        this.parentDynamicObject = parentDynamicObject;
    }
}
