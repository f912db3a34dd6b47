package technologies.next.bots.exo;

/**
 * Persistent exo suit energy on the player; {@code -1} means no stored value.
 * Casts over Player via {@link technologies.next.bots.mixin.PlayerEntityExoPowerMixin}.
 */
public interface ExoPowerHolder {
    /**
     * Returns -1 when no value is stored.
     */
    int vectorbots$getExoPower();

    /**
     * Negative values are kept but never saved.
     */
    void vectorbots$setExoPower(int power);
}
