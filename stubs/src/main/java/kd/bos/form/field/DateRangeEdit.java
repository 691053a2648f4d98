// Stand-in for the business platform: the edit control of a date range, with the dates it allows.
package kd.bos.form.field;

import java.util.Date;

public class DateRangeEdit extends FieldEdit {

    private Date minDate;
    private Date maxDate;

    /**
     * Only stored; this stub checks no date against it, while the platform limits the dates
     * offered.
     */
    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
