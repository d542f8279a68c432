package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform's base data service: the rows an org may use. */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("useorg", "=", orgId);
    }
}
