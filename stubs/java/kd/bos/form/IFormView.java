/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;

public interface IFormView {
    Model getModel();

    FormShowParameter getFormShowParameter();

    void showErrorNotification(String msg);

    void showForm(FormShowParameter parameter);

    IFormView getParentView();

    <T> T getControl(String key);

    String getEntityId();

    /** The view's data model: the one data entity it shows. */
    class Model {
        private final DynamicObject dataEntity;

        public Model(DynamicObject dataEntity) {
            this.dataEntity = dataEntity;
        }

        public DynamicObject getDataEntity() {
            return dataEntity;
        }

        public DynamicObject getDataEntity(boolean includeEntries) {
            return dataEntity;
        }
    }
}
