import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A car: RaceScreen moves it and sets its targets; update() eases the speeds toward them and runs
 * the timed modes (2 airborne, 3 hurt, 4 slowed, 5 ability, 6 stunned; 0 when the time is out).
 * state: 0 racing, 1 finished, 2 out of boost or energy.
 */
public final class Racer {

    public int posX, posY, width, height, centerOffset, kind, state, mode, modeTimer, nitro = 2, cooldown;

    public int targetSpeed, steer, horizSpeed, driveSpeed, boost = 1000, upgrades = 1, energy = 100, reserve, animFrame;

    public boolean grounded = true, invulnerable;

    private TileMap tm;

    private Image image;

    public Racer(TileMap tm, int kind, int col, int row) {
        this.tm = tm;
        this.kind = kind;
        // Cells are 28 pixels square: cell (3,38) starts at (84,1064).
        posX = col * 28;
        posY = row * 28;
        try {
            image = Image.createImage("/images/car" + kind + ".png");
            width = image.getWidth();
            height = image.getHeight();
            centerOffset = width / 2;
        } catch (Exception e) {
            System.out.println("no car " + kind);
        }
    }

    private void setMode(int m, int time) {
        mode = m;
        modeTimer = time;
    }

    public final void jump(int time) {
        setMode(2, time);
        grounded = false;
    }

    public final void shove(int power, boolean useNitro) {
        driveSpeed -= power;
        if (useNitro)
            nitro--;
    }

    /** The weapon spends an upgrade; kinds 2 and 4 turn to their ability mode. */
    public final boolean tryAttack() {
        // No attack while airborne (mode 2), while cooling down, or with no upgrade left.
        if (upgrades == 0 || cooldown > 0 || mode == 2)
            return false;
        upgrades--;
        // 20 updates pass before the next attack.
        cooldown = 20;
        if (kind == 2 || kind == 4)
            setMode(5, 40);
        return true;
    }

    /** A negative time stops the car at once. */
    public final void slowDown(int time) {
        if (time < 0)
            driveSpeed = 0;
        else if (mode == 0 || mode == 4)
            setMode(4, time);
    }

    /** The reserve takes the damage first. */
    public final void damage(int amount, boolean hurt) {
        // Example: 30 damage on a reserve of 10 empties the reserve and takes 20 from energy.
        int r = Math.min(reserve, amount);
        reserve -= r;
        energy -= amount - r;
        if (hurt)
            setMode(3, 20);
    }

    public final void nudge(int power) {
        driveSpeed += power;
    }

    /** A soft stun only takes a car in mode 0. */
    public final void stun(int time, boolean hard) {
        if (hard || mode == 0)
            setMode(6, time);
    }

    public final void update() {
        if (cooldown > 0)
            cooldown--;
        // setMode(3, 20) keeps mode 3 through 20 updates, and the 21st clears it.
        if (modeTimer > 0)
            modeTimer--;
        else
            mode = 0;
        // Set again from the mode on every update, so the grounded = false from jump lasts exactly
        // as long as mode 2.
        grounded = mode != 2;
        invulnerable = mode == 3;
        if (state == 2)
            targetSpeed = 0;
        // Each speed steps by one per update toward its target: 0 to 5 takes 5 updates.
        if (driveSpeed < targetSpeed)
            driveSpeed++;
        else if (driveSpeed > targetSpeed)
            driveSpeed--;
        if (horizSpeed < steer)
            horizSpeed++;
        else if (horizSpeed > steer)
            horizSpeed--;
        // Boost drains by one per update, so 1000 lasts 1000 updates.
        if (boost > 0)
            boost--;
        animFrame = (animFrame + 1) % 16;
    }

    /** Also drawn one loop lower, where the view stands while the car is in the top strip. */
    public final void draw(Graphics g, int viewX, int viewY) {
        g.drawImage(image, posX - viewX, posY - viewY, 0);
        g.drawImage(image, posX - viewX, posY - viewY + tm.pixelHeight - 336, 0);
    }
}
