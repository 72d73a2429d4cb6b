/*
 * On enable, a card style may not take a number that another enabled card style of the same
 * entity already holds. Disabling needs no check.
 */
package kd.hr.homs.opplugin.web.orgchart;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 版式卡片样式-编码唯一校验
 */
public class OrgChartCardStyleNumberValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!"enable".equals(getOperateKey())) {
            return;
        }
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject cardStyle = data.getDataEntity();
            QFilter filter = new QFilter("number", "=", cardStyle.getString("number")).and("enable", "=", "1")
                .and("id", "!=", cardStyle.getLong("id"));
            if (!new HRBaseServiceHelper(cardStyle.getDataEntityType().getName())
                .queryOriginalCollection("id", new QFilter[] {filter}).isEmpty()) {
                addErrorMessage(data, ResManager.loadKDString("编码“%s”已被其他启用的卡片样式使用，不允许启用。",
                    "OrgChartCardStyleNumberValidator_0", "odc-homs-opplugin", cardStyle.getString("number")));
            }
        }
    }
}
