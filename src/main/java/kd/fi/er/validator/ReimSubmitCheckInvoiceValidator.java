/*
 * Validator whose validate method is empty, so it adds no error to any bill.
 */
package kd.fi.er.validator;

import kd.bos.entity.validate.AbstractValidator;

public class ReimSubmitCheckInvoiceValidator extends AbstractValidator{

    @Override
    public void validate() {
    }
}
