package co.callavan.xteleport.tpa;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/** Per-player inbox of pending teleport requests with lazy expiry. */
public final class Requests {

    /**
     * sentAt is in the clock's milliseconds; a request stays fresh while sentAt is at least now
     * minus the ttl.
     */
    public record Request(UUID from, String fromName, boolean here, long sentAt) {}

    private final Map<UUID, List<Request>> inbox = new ConcurrentHashMap<>();
    private final LongSupplier clock;

    public Requests() { this(System::currentTimeMillis); }

    /**
     * Every expiry check reads this supplier, so a fixed clock makes expiry deterministic.
     */
    Requests(LongSupplier clock) { this.clock = clock; }

    /** Current epoch-millisecond time according to the injected clock. */
    public long now() { return clock.getAsLong(); }

    /**
     * Returns a new mutable list in the original order, so callers can edit it without touching
     * the stored immutable list. With now 10000 and ttl 3000 the cutoff is 7000: sentAt 7000 is
     * kept and 6999 is dropped.
     */
    private static List<Request> fresh(List<Request> requests, long cutoff) {
        List<Request> out = new ArrayList<>(requests.size());
        for (Request request : requests) {
            if (request.sentAt() >= cutoff) out.add(request);
        }
        return out;
    }

    /**
     * Queues a request. A sender with a fresh request already pending for the recipient is
     * rejected, so at most one entry per sender exists.
     */
    public boolean add(UUID recipient, Request request, long ttlMillis) {
        long cutoff = clock.getAsLong() - ttlMillis;
        // The lambda cannot assign a local variable, so the result comes out through a one-element
        // array.
        boolean[] accepted = new boolean[1];
        inbox.compute(recipient, (uuid, existing) -> {
            List<Request> fresh = existing == null ? new ArrayList<>() : fresh(existing, cutoff);
            if (fresh.stream().noneMatch(r -> r.from().equals(request.from()))) {
                fresh.add(request);
                accepted[0] = true;
            }
            // An empty result maps to null, which removes the key. Stored lists are immutable
            // copies, so returned snapshots never change later.
            return fresh.isEmpty() ? null : List.copyOf(fresh);
        });
        return accepted[0];
    }

    /** Whether a fresh request from {@code from} is pending for {@code recipient}. */
    public boolean asked(UUID recipient, UUID from, long ttlMillis) {
        return pending(recipient, ttlMillis).stream().anyMatch(r -> r.from().equals(from));
    }

    /** Pending, unexpired requests for a player; opportunistically prunes expired entries. */
    public List<Request> pending(UUID recipient, long ttlMillis) {
        long cutoff = clock.getAsLong() - ttlMillis;
        // computeIfPresent creates no entry for an unknown recipient. It returns null when the key
        // is absent or every request has expired.
        List<Request> result = inbox.computeIfPresent(recipient, (uuid, existing) -> {
            List<Request> fresh = fresh(existing, cutoff);
            return fresh.isEmpty() ? null : List.copyOf(fresh);
        });
        return result == null ? List.of() : result;
    }

    /** Removes and returns the most recent matching request (only from the given sender when non-null). */
    public Optional<Request> take(UUID recipient, UUID preferFrom, long ttlMillis) {
        List<Request> pending = pending(recipient, ttlMillis);
        Request chosen = null;
        // add appends to the end, so list order is oldest to newest.
        for (Request request : pending) {
            if (preferFrom != null && !request.from().equals(preferFrom)) continue;
            chosen = request;
            // Keep scanning: the last (most recent) match wins.
        }
        if (chosen == null) return Optional.empty();
        final Request found = chosen;
        inbox.computeIfPresent(recipient, (uuid, existing) -> {
            List<Request> next = new ArrayList<>(existing);
            // Removes the first element equal to the chosen one, using record equality over all
            // fields.
            next.remove(found);
            return next.isEmpty() ? null : List.copyOf(next);
        });
        return Optional.of(found);
    }

    /**
     * Removes the sender's pending requests (to one recipient, or to everyone when
     * {@code onlyRecipient} is null). Returns the recipients their requests were withdrawn from.
     */
    public List<UUID> cancel(UUID from, UUID onlyRecipient, long ttlMillis) {
        long cutoff = clock.getAsLong() - ttlMillis;
        List<UUID> removedFrom = new ArrayList<>();
        // Iterates a copy of the keys. computeIfPresent skips any recipient removed in the
        // meantime.
        for (UUID recipient : List.copyOf(inbox.keySet())) {
            if (onlyRecipient != null && !onlyRecipient.equals(recipient)) continue;
            inbox.computeIfPresent(recipient, (uuid, existing) -> {
                List<Request> fresh = fresh(existing, cutoff);   // drop expired entries too
                if (fresh.removeIf(r -> r.from().equals(from))) removedFrom.add(recipient);
                return fresh.isEmpty() ? null : List.copyOf(fresh);
            });
        }
        return removedFrom;
    }

    public void forget(UUID player) { inbox.remove(player); }

    public void clear() { inbox.clear(); }

    int lists() { return inbox.size(); }
}
