package eelk.koguja.app.seq;

import eelk.koguja.lib.model.DomReportField;
import eelk.koguja.lib.search.Result;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * base class of the event list reports that add the participants of each event
 * as the sub data set EVENT_PARTICIPANTS
 */
public abstract class SeqReportEvent extends SeqDefaultReport {

    /**
     * constructor
     */
    public SeqReportEvent(Shell parent, String title, List<Result> results) {
        super(parent, title, results);
    }

    /**
     * @return the fields of the participant rows
     */
    protected abstract List<DomReportField> getPartReportFields();
}
