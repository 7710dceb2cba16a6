/*
 * Runs the program through Application.main in room main and checks the node is active. It then
 * finds the one new JVM shutdown hook that is a plain Thread, runs it directly and checks the node
 * is stopped, and that the hook took at least ten seconds.
 */
package line.thearchy.igniteEx.common;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.ignite.IgniteState;
import org.apache.ignite.Ignition;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApplicationTest {

    @Test
    void mainStartsAnActiveNodeThatTheShutdownHookStops() throws Exception {
        Set<Thread> hooks = shutdownHooks();
        // Spring Boot's own shutdown hook is turned off so it is not counted among the new hooks.
        Application.main(new String[]{"--spring.ex-ignite.room=main", "--spring.main.register-shutdown-hook=false"});
        String name = "line.ignite.node.main_igniteEx_1.0.0";
        assertTrue(Ignition.ignite(name).cluster().state().active());

        // Ignite's own hook is a subclass of Thread; IgniteServer's is a plain one.
        Set<Thread> added = shutdownHooks();
        added.removeAll(hooks);
        added.removeIf(t -> t.getClass() != Thread.class);
        assertEquals(1, added.size());
        long start = System.nanoTime();
        added.iterator().next().run();
        assertEquals(IgniteState.STOPPED, Ignition.state(name));
        // 10_000_000_000 nanoseconds is ten seconds.
        assertTrue(System.nanoTime() - start >= 10_000_000_000L);
    }

    @SuppressWarnings("unchecked")
    private static Set<Thread> shutdownHooks() throws Exception {
        // The JDK keeps registered hooks as keys of this private static map. They are copied so
        // later registrations leave the returned set alone.
        Field hooks = Class.forName("java.lang.ApplicationShutdownHooks").getDeclaredField("hooks");
        hooks.setAccessible(true);
        return new HashSet<>(((Map<Thread, Thread>) hooks.get(null)).keySet());
    }
}
