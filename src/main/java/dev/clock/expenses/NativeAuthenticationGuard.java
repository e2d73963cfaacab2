/*
 * begin and ticket hand out a synchronized counter. commit runs its action only while the ticket
 * still matches and then advances the counter, so cancel, begin or another commit voids older
 * tickets.
 */
package dev.clock.expenses;

/** 세대가 바뀐 뒤 도착한 인증 결과는 적용하지 않습니다. */
final class NativeAuthenticationGuard {
    private long generation;

    synchronized long begin() { return ++generation; }
    synchronized long ticket() { return generation; }
    synchronized void cancel() { generation++; }

    synchronized boolean commit(long ticket, Commit commit) throws Exception {
        if (ticket != generation) return false;
        commit.run();
        generation++;
        return true;
    }

    interface Commit { void run() throws Exception; }
}
