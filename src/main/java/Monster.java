import javax.microedition.lcdui.Image;

/**
 * A monster of the stages. It drops to the ground, chases the hero and hits it in reach, and at
 * hp 0 pays the hero by its type.
 */
public class Monster extends GameContext
{

    static final int IDLE = 0;
    static final int ATTACK = 2;
    static final int CHASE = 4;
    static final int DYING = 6;
    // the scene's spawn records, spawnRecordSize shorts each: type, entry, slot mode, count, x, z,
    // y, max hp, boss, the camera's right edge that starts it
    static short spawnData[] = new short[0];
    /**
     * Example: the first record of stage 0, step 0, is type 1, entry 1, slot mode 1, count 1, x 0,
     * z 0, y 200, hp 20, not a boss, and starts when the camera's right edge reaches 240.
     */
    static final int spawnRecordSize = 10;
    static boolean dialogPending;
    static int dialogDelay;
    static boolean bossDefeated;
    static int spawnMode;
    static Image images[] = new Image[12];
    // spawnData of each stage's steps; the last step is the boss step
    static final short sceneSpawns[][][] = {
        {
            { 1, 1, 1, 1, 0, 0, 200, 20, 0, 240, 1, 0, 1, 1, 0, 0, 240, 20, 0, 240, 2, 0, 1, 1, 440, 0, 230, 30, 0, 550 },
            { 1, 1, 1, 1, 0, 0, 200, 20, 0, 240, 1, 0, 1, 1, 0, 0, 240, 20, 0, 240, 2, 2, 1, 1, 300, 0, 230, 30, 0, 400, 2, 4, 1, 1, 420, 0, 190, 20, 0, 540 },
            { 3, 1, 1, 1, 0, 0, 210, 150, 1, 240, 1, 0, 2, 1, 0, 0, 230, 20, 0, 240 }
        },
        {
            { 4, 1, 1, 1, 0, 0, 200, 30, 0, 240, 4, 0, 1, 1, 0, 0, 240, 30, 0, 240, 5, 0, 1, 1, 440, 0, 230, 40, 0, 550, 4, 3, 1, 1, 618, 0, 150, 30, 0, 768 },
            { 4, 1, 1, 1, 0, 0, 200, 30, 0, 240, 4, 0, 1, 1, 0, 0, 240, 30, 0, 240, 5, 2, 1, 1, 440, 0, 230, 40, 0, 550 },
            { 6, 1, 1, 1, 0, 0, 210, 200, 1, 240, 4, 0, 2, 1, 0, 0, 230, 30, 0, 240 }
        },
        {
            { 7, 1, 1, 1, 0, 0, 200, 40, 0, 240, 7, 0, 1, 1, 0, 0, 240, 40, 0, 240, 8, 0, 1, 1, 340, 0, 230, 50, 0, 450 },
            { 7, 1, 1, 1, 0, 0, 200, 40, 0, 240, 7, 0, 1, 1, 0, 0, 240, 40, 0, 240, 8, 2, 1, 1, 340, 0, 230, 50, 0, 450 },
            { 9, 1, 1, 1, 0, 0, 210, 250, 1, 240, 7, 0, 2, 1, 0, 0, 230, 40, 0, 240 }
        },
        {
            { 10, 1, 1, 1, 0, 0, 200, 50, 0, 240, 10, 0, 1, 1, 0, 0, 240, 50, 0, 240, 11, 0, 1, 1, 440, 0, 230, 60, 0, 550 },
            { 10, 1, 1, 1, 0, 0, 200, 50, 0, 240, 10, 0, 1, 1, 0, 0, 240, 50, 0, 240, 11, 2, 1, 1, 440, 0, 230, 60, 0, 550 },
            { 10, 1, 1, 1, 0, 0, 200, 50, 0, 240, 10, 0, 1, 1, 0, 0, 240, 50, 0, 240, 11, 2, 1, 1, 440, 0, 230, 60, 0, 550 },
            { 12, 1, 1, 1, 0, 0, 210, 300, 1, 240, 10, 0, 2, 1, 0, 0, 230, 50, 0, 240 }
        },
        {
            { 1, 1, 1, 1, 0, 0, 200, 60, 0, 240, 1, 0, 1, 1, 0, 0, 240, 60, 0, 240, 4, 0, 1, 1, 440, 0, 230, 70, 0, 550 },
            { 1, 1, 1, 1, 0, 0, 200, 60, 0, 240, 1, 0, 1, 1, 0, 0, 240, 60, 0, 240, 4, 2, 1, 1, 440, 0, 230, 70, 0, 550 },
            { 1, 1, 1, 1, 0, 0, 200, 60, 0, 240, 1, 0, 1, 1, 0, 0, 240, 60, 0, 240, 4, 2, 1, 1, 440, 0, 230, 70, 0, 550 },
            { 7, 1, 1, 1, 0, 0, 210, 350, 1, 240, 1, 0, 2, 1, 0, 0, 230, 60, 0, 240 }
        },
        {
            { 2, 1, 1, 1, 0, 0, 200, 70, 0, 240, 2, 0, 1, 1, 0, 0, 240, 70, 0, 240, 5, 0, 1, 1, 440, 0, 230, 80, 0, 550 },
            { 2, 1, 1, 1, 0, 0, 200, 70, 0, 240, 2, 0, 1, 1, 0, 0, 240, 70, 0, 240, 5, 2, 1, 1, 440, 0, 230, 80, 0, 550 },
            { 2, 1, 1, 1, 0, 0, 200, 70, 0, 240, 2, 0, 1, 1, 0, 0, 240, 70, 0, 240, 5, 2, 1, 1, 440, 0, 230, 80, 0, 550 },
            { 8, 1, 1, 1, 0, 0, 210, 400, 1, 240, 2, 0, 2, 1, 0, 0, 230, 70, 0, 240 }
        },
        {
            { 10, 1, 1, 1, 0, 0, 200, 80, 0, 240, 10, 0, 1, 1, 0, 0, 240, 80, 0, 240, 11, 0, 1, 1, 440, 0, 230, 90, 0, 550 },
            { 10, 1, 1, 1, 0, 0, 200, 80, 0, 240, 10, 0, 1, 1, 0, 0, 240, 80, 0, 240, 11, 2, 1, 1, 440, 0, 230, 90, 0, 550 },
            { 10, 1, 1, 1, 0, 0, 200, 80, 0, 240, 10, 0, 1, 1, 0, 0, 240, 80, 0, 240, 11, 2, 1, 1, 440, 0, 230, 90, 0, 550 },
            { 12, 1, 1, 1, 0, 0, 210, 450, 1, 240, 10, 0, 2, 1, 0, 0, 230, 80, 0, 240 }
        }
    };
    boolean boss;
    boolean chasing;
    int state;
    int targetX;
    int targetY;
    int timer;
    int cooldown;
    int reel;
    int frozen;
    int burn;

    static void loadImages()
    {
        for(int i = 0; i < images.length; i++)
            if(images[i] == null)
                images[i] = ImageUtil.loadImage((new StringBuffer()).append("/monster/M").append(i + 1).append(".png").toString());

    }

    static void releaseImages()
    {
        for(int i = 0; i < images.length; i++)
            images[i] = null;

    }

    // the numbers of each type: its attack, speed, reach, and what a kill pays
    int attack()
    {
        // Example for type 3: attack 7, speed 1 (1 + 3 % 3), experience 25, money 30, score 300.
        return 4 + type;
    }

    int speed()
    {
        return 1 + type % 3;
    }

    int reach()
    {
        return 28;
    }

    int experience()
    {
        return 10 + 5 * type;
    }

    int money()
    {
        return 10 * type;
    }

    int score()
    {
        return 100 * type;
    }

    public void init(int slot, int kind, int w, int x, int z, int y, int dir, int hpMax, int isBoss)
    {
        index = slot;
        type = kind;
        width = w;
        posX = x;
        posZ = z;
        posY = y;
        faceDir = dir;
        maxHp = hpMax;
        hp = hpMax;
        // Only a value of exactly 1 makes a boss.
        boss = isBoss == 1;
        status = 0;
        state = CHASE;
        chasing = true;
        hitFlag = false;
        // Reset so that a reused slot keeps no reel, freeze, burn or wind-up from the monster
        // before it.
        timer = cooldown = reel = frozen = burn = 0;
        // A boss's appearance opens its dialog.
        if(boss)
            GameCanvas.bossDialogReady = true;
    }

    public void setTarget(int target[])
    {
        targetX = target[0];
        // The target's y comes from its third entry; the second is not read.
        targetY = target[2];
    }

    public void setChasing(boolean flag)
    {
        chasing = flag;
    }

    public void setState(int i)
    {
        state = i;
    }

    /**
     * A hit from the hero makes it reel; the ice role freezes it and the fire role burns it.
     */
    void hurt(int damage)
    {
        // A dying monster takes no more hits, so die cannot pay twice.
        if(state == DYING)
            return;
        super.hurt(damage);
        // Each hit restarts the effects: a freeze lasts 30 frames, and a burn lasts 48 frames,
        // ticking at 36, 24, 12 and 0 for 12 hp in all.
        reel = 4;
        if(PlayerStats.role == 1)
            frozen = 30;
        else
        if(PlayerStats.role == 2)
            burn = 48;
    }

    /**
     * The kill pays the hero the type's experience, money and score, and 10 more score for each
     * hit of the combo.
     */
    private void die()
    {
        PlayerStats hero = GameCanvas.playerStats;
        hero.gainExperience(experience() + PlayerStats.growth(2));
        hero.setMoney(hero.getMoney() + money());
        // Example: a type 2 kill with a combo of 5 adds 200 + 50 = 250 score.
        hero.score += score() + hero.combo * 10;
        if(boss)
            bossDefeated = true;
        state = DYING;
        timer = 0;
    }

    public void update()
    {
        // The dying monster rises 2 a frame for 9 frames (18 pixels), then frees its slot.
        if(state == DYING)
        {
            posZ -= 2;
            if(++timer > 8)
                status = -1;
            return;
        }
        // hp is checked before the burn tick, so a burn that takes hp to 0 pays through die on the
        // next frame.
        if(hp <= 0)
        {
            die();
            return;
        }
        // In the air it falls 10 a frame and does nothing else until it lands, so burns, freezes
        // and cooldowns pause while it falls.
        if(posZ < 0)
        {
            posZ = Math.min(posZ + 10, 0);
            return;
        }
        // A burn takes 3 hp about once a second.
        if(burn > 0 && --burn % 12 == 0)
            setHp(hp - 3);
        // The burn ticks above this point, so a frozen or reeling monster still burns.
        if(frozen > 0)
        {
            frozen--;
            return;
        }
        if(reel > 0)
        {
            reel--;
            return;
        }
        if(cooldown > 0)
            cooldown--;
        PlayerStats hero = GameCanvas.playerStats;
        // It stops chasing while the hero is down; reviveRole sets it chasing again.
        if(!hero.isActive() || hero.action == PlayerStats.DEAD)
            chasing = false;
        if(!chasing)
        {
            state = IDLE;
            timer = 0;
            return;
        }
        targetX = hero.posX;
        targetY = hero.posY;
        int dx = targetX - posX;
        int dy = targetY - posY;
        faceDir = dx >= 0 ? 1 : 0;
        // Within reach means within 28 on x and 10 on the ground line.
        boolean inReach = Math.abs(dx) <= reach() && Math.abs(dy) <= 10;
        if(timer > 0)
        {
            // the wind-up: the blow lands if the hero is still in reach
            if(--timer == 0)
            {
                if(inReach)
                    hero.hurt(attack());
                // The 20-frame cooldown starts whether or not the blow landed.
                cooldown = 20;
                state = CHASE;
            }
            return;
        }
        if(inReach)
        {
            if(cooldown == 0)
            {
                // A six-frame wind-up gives the hero time to step out of reach.
                timer = 6;
                state = ATTACK;
            }
            return;
        }
        state = CHASE;
        // It stops within half its reach (14) on x, so it does not step back and forth across the
        // hero. On the ground line it moves at most 2 a frame.
        if(Math.abs(dx) > reach() / 2)
            posX += dx > 0 ? speed() : -speed();
        posY += Math.max(Math.min(dy, 2), -2);
    }

    Image getImage()
    {
        // type must be 1 to 12, since it picks images[type - 1] from 12 entries.
        return images[type - 1];
    }
}
