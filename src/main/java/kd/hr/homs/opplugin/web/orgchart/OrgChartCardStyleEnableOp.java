/*
 * Registers the standard validators inherited from the base operation, then adds an
 * OrgChartCardStyleNumberValidator for the card style enable and disable operation.
 */
package kd.hr.homs.opplugin.web.orgchart;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @Description 版式卡片样式-启用停用op
 *
 */
public class OrgChartCardStyleEnableOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new OrgChartCardStyleNumberValidator());
    }
}
