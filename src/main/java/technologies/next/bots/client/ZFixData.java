package technologies.next.bots.client;

/**
 * Z-fighting nudges for {@link ZFix}, one triple array per model. Blank placeholder: the model art
 * is not in the tree, so there is nothing to nudge.
 */
final class ZFixData {
    private ZFixData() {}

    /** {@code [box, face, delta]} triples for {@link ZFix#bin}. */
    static final float[] CRADLE_FA = {};
    static final float[] CRADLE_H = {};
    static final float[] MK2 = {};

    /** {@code [row, column, delta]} triples for {@link ZFix#rows} on SentryTurretRenderer.PIECE. */
    static final float[] SENTRY_TURRET = {};
}
