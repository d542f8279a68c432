package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** Stand-in for the host platform's operation plug-in base; the runner sets the operation and bill type. */
public abstract class AbstractOperationServicePlugIn {
    protected Map<String, Object> operateMeta;
    protected DynamicObjectType billEntityType;

    public void initialize(Map<String, Object> operateMeta, DynamicObjectType billEntityType) {
        this.operateMeta = operateMeta;
        this.billEntityType = billEntityType;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
