/*
 * Stand-in for the platform's base validator of core bills; it adds nothing of its own.
 */
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class HRCoreBaseBillValidator extends AbstractValidator {
}
