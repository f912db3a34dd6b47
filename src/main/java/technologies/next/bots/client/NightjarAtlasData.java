package technologies.next.bots.client;

/**
 * Per-box atlas UVs for the Nightjar model (one row per piece of {@link NightjarModelData}). Blank
 * placeholder: the model has no pieces.
 */
final class NightjarAtlasData {
    private NightjarAtlasData() {}

    static final float[][] UV = {};
}
