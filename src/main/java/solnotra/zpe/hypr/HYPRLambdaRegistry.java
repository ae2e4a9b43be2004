/*
 * Stores lambda plans and their capture names in static maps shared by the whole JVM, under ids
 * from one atomic counter. register assigns each definition a new id, and get returns it later, or
 * null for an unknown id. The concurrent map and atomic counter let threads register and read
 * without extra locking.
 */
package solnotra.zpe.hypr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** JVM-wide registry of lambda plans, keyed by a generated id. */
final class HYPRLambdaRegistry {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final ConcurrentHashMap<Integer, LambdaDefinition> DEFINITIONS =
            new ConcurrentHashMap<>();

    private HYPRLambdaRegistry() {
    }

    static int register(HYPR.HYPRExecutionPlan plan, List<String> captures) {
        // The counter starts at 0 and is incremented before use, so the first id is 1 and no two
        // registrations share an id.
        int id = NEXT_ID.incrementAndGet();
        DEFINITIONS.put(id, new LambdaDefinition(plan, captures));
        return id;
    }

    static LambdaDefinition get(int id) {
        return DEFINITIONS.get(id);
    }

    static final class LambdaDefinition {
        final HYPR.HYPRExecutionPlan plan;
        final List<String> captures;

        LambdaDefinition(HYPR.HYPRExecutionPlan plan, List<String> captures) {
            this.plan = plan;
            // The capture names are copied, so later changes to the caller's list do not alter a
            // stored definition.
            this.captures = Collections.unmodifiableList(new ArrayList<>(captures));
        }
    }
}
