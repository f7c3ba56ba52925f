// Stand-in of the host platform: the schedule client; runs a job's task class in-process on its own thread.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.threads.ThreadPools;

public class JobClient {

    /** Starts the job's task on a new thread and returns the task id at once. */
    public static String dispatch(JobInfo job) {
        String taskId = UUID.randomUUID().toString().replace("-", "");
        // The parameters are copied now: a caller may change its map after dispatching.
        Map<String, Object> params = job.getParams() == null ? new HashMap<>() : new HashMap<>(job.getParams());
        String name = job.getName() == null ? job.getTaskClassname() : job.getName();
        System.out.println("task dispatched: " + name + " (" + job.getTaskClassname() + ") id " + taskId);
        ThreadPools.executeOnceIncludeRequestContext("job-" + taskId, () -> run(job.getTaskClassname(), params, name));
        return taskId;
    }

    /** Runs a task class in the calling thread (the schedule's own step; the start uses it too). */
    public static void run(String taskClassname, Map<String, Object> params, String name) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(taskClassname).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params);
            System.out.println("task finished: " + name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("task class can't be started: " + taskClassname, e);
        } catch (RuntimeException e) {
            System.out.println("task failed: " + name + ": " + e);
            throw e;
        }
    }
}
