/*
 * Holds the hero's stats on top of the shared GameContext fields, and turns key input into its
 * moves. updateControl reads the keys through GameCanvas and picks one of attack, dash, rage burst
 * or walk. Attack and dash set timers that block other input until they run out. hurt and
 * gainExperience change the stats from outside, and the levelUp flag set by gainExperience is
 * applied later by tick. When hp reaches 0 the hero lies dead for 15 frames, then either revives
 * through GameCanvas or goes out with status -1. The static role picks both the growth row and the
 * sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero: its stats, its control by the keys, its hits taken, death and level-ups.
 */
public class PlayerStats extends GameContext
{

    /**
     * Values of action; updateControl moves between them and draw adds the blow's bar for ATTACK.
     */
    static final int STAND = 0;
    static final int WALK = 1;
    static final int ATTACK = 2;
    static final int DASH = 3;
    static final int DEAD = 4;
    // the attackTimer value at which Updater lands the hit
    static final int HIT_FRAME = 3;
    // Each role's rage, attack, experience and defense, as in GameCanvas.roleDescriptions.
    private static final int roleGrowth[][] = {
        {
            30, 50, 30, 10
        }, {
            20, 60, 20, 20
        }, {
            10, 70, 10, 30
        }
    };
    /**
     * Static, so selectRole changes the growth and the image for the one hero at once.
     */
    static int role;
    private int rage;
    /**
     * setRage clamps to this, and the rage burst needs rage to reach it.
     */
    private int maxRage = 200;
    private int attack;
    /**
     * Only tick's level-up respects this cap; setAttack stores any value.
     */
    private int maxAttack = 100;
    private int defense;
    private int maxDefense = 100;
    private int money;
    /**
     * Reset to 0 on reaching maxExperience, so any excess is dropped.
     */
    public int experience;
    public int maxExperience = 200;
    public int level;
    public int score;
    public int combo;
    /**
     * Set by gainExperience and consumed by the next tick, which applies the growth.
     */
    public boolean levelUp;
    public int stageProgress;
    public int counter;
    public int action;
    public boolean entering;
    public boolean exiting;
    public boolean exitDone;
    public int exitTimer;
    /**
     * 0 is left and 1 is right, as for faceDir.
     */
    public int moveDir = 1;
    /**
     * 2 after moving up and 1 after moving down; it keeps its last value while no vertical key is
     * held.
     */
    public int vertDir;
    /**
     * The distance actually moved this frame; it is 0 when idle or when the move was refused.
     */
    public int speedX;
    public int speedY;
    /**
     * Frames left in which hurt is ignored; odd values also hide the hero in draw, so it blinks.
     */
    int invincible;
    /**
     * When it counts down to 0, the combo resets.
     */
    int comboTimer;
    /**
     * Set to 6 by the attack key; Updater lands the blow when it equals HIT_FRAME.
     */
    int attackTimer;
    int dashTimer;
    /**
     * Frames spent lying dead; the life is spent at 15.
     */
    int deathTimer;

    public PlayerStats()
    {
        // maxHp comes from GameContext.
        maxHp = 100;
    }

    public int getRage()
    {
        return rage;
    }

    public void setRage(int i)
    {
        // Clamped to [0, maxRage]: setRage(250) stores 200, and setRage(-5) stores 0.
        rage = i < 0 ? 0 : i > maxRage ? maxRage : i;
    }

    public int getMaxRage()
    {
        return maxRage;
    }

    public void setMaxRage(int i)
    {
        maxRage = i;
    }

    public int getAttack()
    {
        return attack;
    }

    public void setAttack(int i)
    {
        // Not clamped.
        attack = i;
    }

    public int getMaxAttack()
    {
        return maxAttack;
    }

    public void setMaxAttack(int i)
    {
        maxAttack = i;
    }

    public int getDefense()
    {
        return defense;
    }

    public void setDefense(int i)
    {
        defense = i;
    }

    public int getMaxDefense()
    {
        return maxDefense;
    }

    public int getMoney()
    {
        return money;
    }

    public void setMoney(int i)
    {
        money = i;
    }

    public void setAlive(boolean flag)
    {
        // Status -1 makes updateControl return at once and makes hurt ignore hits.
        status = flag ? 0 : -1;
    }

    public boolean isDashing()
    {
        return dashTimer > 0;
    }

    static void selectRole(int i)
    {
        role = i;
    }

    /**
     * A tenth of the role's growth value i: 0 rage per hit, 1 attack and 3 defense per level, 2
     * experience per kill.
     */
    static int growth(int i)
    {
        // Integer tenths. For role 1: attack 60 / 10 = 6 and defense 20 / 10 = 2.
        return roleGrowth[role][i] / 10;
    }

    /**
     * Clears the timers, speeds and exit flags, but leaves stats, combo and entering as they are.
     */
    public void reset(int s, int a, int inv, int x, int z, int y, int dir)
    {
        status = s;
        action = a;
        invincible = inv;
        posX = x;
        posZ = z;
        posY = y;
        faceDir = dir;
        moveDir = dir;
        attackTimer = 0;
        dashTimer = 0;
        deathTimer = 0;
        speedX = 0;
        speedY = 0;
        exiting = false;
        exitDone = false;
    }

    /**
     * The walk in from the left. Its end lets the stage's opening dialog fire.
     */
    public void update()
    {
        faceDir = 1;
        moveDir = 1;
        action = WALK;
        // Walks in at 4 px a frame, so starting from x 0 it stops after 10 frames.
        posX += 4;
        if(posX >= 40)
        {
            entering = false;
            action = STAND;
            GameCanvas.openingDialogReady = true;
        }
    }

    public void updateExit()
    {
        faceDir = 1;
        moveDir = 1;
        action = WALK;
        posX += 4;
        exitTimer++;
        // exitDone becomes true once the hero's screen x passes the right edge by more than its
        // width, so the hero is fully out of view.
        if(posX - GameCanvas.cameraX > GameCanvas.screenWidth + width)
            exitDone = true;
    }

    public void updateControl()
    {
        // Cleared first so the speeds read 0 after any early return.
        speedX = 0;
        speedY = 0;
        if(status == -1)
            return;
        // A hero at 0 hp switches to DEAD once; the check comes before invincibility and all
        // input.
        if(hp <= 0 && action != DEAD)
        {
            action = DEAD;
            deathTimer = 0;
        }
        if(action == DEAD)
        {
            // The hero lies down for 15 frames, then a life is spent.
            if(++deathTimer == 15)
            {
                GameCanvas.loseLife();
                // The hero revives while remainLives is still 0 or more after loseLife; otherwise
                // it goes out.
                if(GameCanvas.remainLives >= 0)
                    GameCanvas.reviveRole(posX, posZ, posY);
                else
                    setAlive(false);
            }
            return;
        }
        if(invincible > 0)
            invincible--;
        if(comboTimer > 0 && --comboTimer == 0)
            combo = 0;
        // An attack freezes the hero for its 6 frames and then returns to STAND.
        if(attackTimer > 0)
        {
            if(--attackTimer == 0)
                action = STAND;
            return;
        }
        if(dashTimer > 0)
        {
            // Dash moves 8 px a frame for 6 frames, up to 48 px; a step that isInsideBounds
            // refuses is skipped, but the dash still counts down.
            int i = faceDir == 0 ? -8 : 8;
            if(GameCanvas.isInsideBounds(posX, i))
            {
                posX += i;
                speedX = i;
            }
            if(--dashTimer == 0)
                action = STAND;
            return;
        }
        // Key bits: 16 attack, 64 dash left, 128 dash right, 32 rage burst, 4/8 walk left/right,
        // 1/2 walk up/down. Earlier checks win, so attack beats dash and dash beats walking.
        if(GameCanvas.isKeyPressed(16))
        {
            action = ATTACK;
            attackTimer = 6;
            return;
        }
        int dir = GameCanvas.isKeyPressed(64) ? 0 : GameCanvas.isKeyPressed(128) ? 1 : -1;
        if(dir != -1)
        {
            faceDir = moveDir = dir;
            action = DASH;
            dashTimer = 6;
            return;
        }
        // The burst fires only with a full bar: it shakes the screen, retargets the monsters and
        // empties the rage.
        if(rage >= maxRage && GameCanvas.isKeyPressed(32))
        {
            GameCanvas.startShake(0);
            GameCanvas.retargetMonsters(true);
            setRage(0);
        }
        int dx = 0;
        int dy = 0;
        // The else-if makes left win over right when both are held, and up win over down.
        if(GameCanvas.isKeyHeld(4))
        {
            dx = -4;
            faceDir = moveDir = 0;
        } else
        if(GameCanvas.isKeyHeld(8))
        {
            dx = 4;
            faceDir = moveDir = 1;
        }
        if(GameCanvas.isKeyHeld(1))
        {
            dy = -3;
            vertDir = 2;
        } else
        if(GameCanvas.isKeyHeld(2))
        {
            dy = 3;
            vertDir = 1;
        }
        if(dx != 0 && GameCanvas.isInsideBounds(posX, dx))
        {
            posX += dx;
            speedX = dx;
        }
        // A vertical step that would leave [top, top + height] is refused, not shortened: with top
        // 150 and posY 151, dy -3 gives 148, so the hero stays at 151.
        if(dy != 0 && posY + dy >= Camera.getTop() && posY + dy <= Camera.getTop() + Camera.getHeight())
        {
            posY += dy;
            speedY = dy;
        }
        action = dx != 0 || dy != 0 ? WALK : STAND;
    }

    /**
     * Counts the frames and applies a pending level-up: attack and defense grow by the role's
     * tenths, up to their maxima.
     */
    public void tick()
    {
        // Counts every tick, whether or not a level-up is pending.
        counter++;
        if(levelUp)
        {
            levelUp = false;
            // Capped at the maximum: for role 0, attack 98 + 5 = 103 is stored as 100.
            attack = Math.min(attack + growth(1), maxAttack);
            defense = Math.min(defense + growth(3), maxDefense);
            GameCanvas.dialogBox.show("L\u00ean c\u00e2\u0301p!");
        }
    }

    void gainExperience(int i)
    {
        // Gives one level per call, however large i is. At 190, gaining 30 makes 220, so the level
        // rises, experience becomes 0 and the extra 20 is lost.
        experience += i;
        if(experience >= maxExperience)
        {
            level++;
            experience = 0;
            levelUp = true;
        }
    }

    /**
     * A hit taken: the damage less the defense, at least 1.
     */
    void hurt(int damage)
    {
        // No damage while out, blinking, dead or still walking in.
        if(status == -1 || invincible > 0 || action == DEAD || entering)
            return;
        // Defense 5: a hit of 12 takes 7 hp, and a hit of 3 takes 1.
        setHp(hp - Math.max(damage - defense, 1));
        // The 10 frames of immunity also drive the blinking in draw.
        invincible = 10;
        combo = 0;
        GameCanvas.flashRequested = true;
        GameCanvas.startFlash(0, 0);
    }

    Image getImage()
    {
        // Roles 0 to 2 use images ROLE to ROLE + 2.
        return SpriteManager.images[SpriteManager.ROLE + role];
    }

    public void draw(Graphics g)
    {
        // The hero blinks while invincible.
        if((invincible & 1) == 1)
            return;
        super.draw(g);
        if(action == ATTACK)
        {
            // The 20 px bar lies 16 to 36 px ahead of posX on either facing; -36 puts its left
            // edge that far behind posX when facing left.
            int i = posX - GameCanvas.cameraX + (faceDir == 0 ? -36 : 16);
            g.setColor(0xffffff);
            g.fillRect(i, (posY + posZ) - GameCanvas.cameraY - 30, 20, 4);
        }
    }
}
