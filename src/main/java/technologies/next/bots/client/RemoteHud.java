package technologies.next.bots.client;

/**
 * HUD state of the piloted unit and the pilot, handed to the live remote overlay.
 */
public record RemoteHud(float signal, float health, int ammo, int ammoMax, float heat, float fuel,
                        boolean firing, boolean aiming, boolean reloading, boolean locked, boolean holdFire,
                        float pilotHealth, boolean pilotHurt, int distance, int maxRange, int fireMode, boolean arty) {
}
