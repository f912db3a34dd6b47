package technologies.next.bots.client;

/**
 * Per-box atlas UVs for the spider-quad mortar model (one row per piece of
 * {@link SpiderQuadMortarModelData}). Blank placeholder: the model has no pieces.
 */
final class SpiderQuadMortarAtlasData {
    private SpiderQuadMortarAtlasData() {}

    static final float[][] UV = {};
}
