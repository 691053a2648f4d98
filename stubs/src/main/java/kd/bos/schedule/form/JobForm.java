// Stand-in for the business platform: dispatches a job from a form: its progress form opens, the schedule runs
// the task (execute with the request context and the job's parameters), then the progress form closes, so the
// opener's close callback hears of it.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.stub.FormView;

public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo job = jobFormInfo.getJobInfo();
        FormShowParameter progress = new FormShowParameter();
        progress.setFormId("job_progress");
        progress.setCaption(job.getName());
        progress.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(progress);
        FormView progressView = ((FormView) view).openShown(((FormView) view).getShownForms().size() - 1);
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + job.getTaskClassname(), e);
        }
        // Runs synchronously here; the platform's schedule runs jobs in the background.
        task.execute(RequestContext.get(), job.getParams());
        progressView.close();
    }
}
