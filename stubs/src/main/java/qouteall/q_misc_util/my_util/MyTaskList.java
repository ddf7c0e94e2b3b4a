// Stand-in for the host (the portal mod): only what the mod calls.
package qouteall.q_misc_util.my_util;

import java.util.ArrayList;
import java.util.List;

public class MyTaskList {
    private final List<MyTask> tasks = new ArrayList<>();

    public interface MyTask {
        boolean runAndGetIsSucceeded();
    }

    public synchronized void addTask(MyTask task) { tasks.add(task); }

    public synchronized void processTasks() { new ArrayList<>(tasks).forEach(t -> { if (t.runAndGetIsSucceeded()) tasks.remove(t); }); }

    public static MyTask oneShotTask(Runnable runnable) {
        return () -> {
            runnable.run();
            return true;
        };
    }

    public static MyTask withDelay(int delay, MyTask task) {
        int[] left = {delay};
        return () -> left[0]-- <= 0 && task.runAndGetIsSucceeded();
    }
}
