/*
 * Runs the playing scene. loadScenes fills static parallel tables once, from the scene, role and
 * scene-change text resources. loadScene then builds one scene from pendingPoints: the tile map,
 * world entities, events, camera and minimap scale. Each frame, update scrolls the camera toward a
 * focus point or the player and ticks the entity systems. It also tests the player against exit
 * rectangles to call changeScene, which stores the next target in pendingPoints. paint draws the
 * map and world in four clipped layers and the HUD in a fifth. Static helpers let scripts drive
 * camera focus, effects, emotions, shakes and key-capture sequences. loadImages must run before
 * the constructor, which measures the HUD images.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneScreen {
    /**
     * The seven scene arrays are parallel, one entry per row of the scene table; sceneIndexValue
     * is the row of the current scene.
     */
    private static short[] sceneIds;
    private static String[] sceneNames;
    private static int[] sceneFlags;
    private static String[] sceneFiles;
    private static String[] buildingFiles;
    private static byte[] sceneMusic;
    private static byte[] sceneColors;
    /**
     * The ui arrays are parallel, one entry per uimap row; uiRects keeps a slot for every row,
     * even when that row has no rectangle.
     */
    public static byte[] uiIds;
    public static String[] uiNames;
    public static short[][] uiConnects;
    public static short[][] uiRects;
    public static short[][] uiPositions;
    private static String[] uiFiles;
    /**
     * Parallel role columns, looked up through roleIds by getRoleName.
     */
    public static short[] roleIds;
    public static String[] roleNames;
    public static String[] roleFiles;
    public static byte[] roleKinds;
    public static byte[] roleFlags;
    /**
     * Parallel face columns: id and name per row of the face table.
     */
    public static short[] faceIds;
    public static String[] faceNames;
    /**
     * Scene ids that have change data; sceneExits and sceneSpawns use the same index, and
     * loadScene finds a scene's slot here.
     */
    private static short[] sceneChangeIds;
    /**
     * Each row is [sceneId, 1-based exit index, target scene, target spawn point], as matched in
     * update and passed to changeScene.
     */
    private static short[][] sceneConnects;
    /**
     * sceneExits[k] holds the exit rectangles (x, y, w, h) of scene sceneChangeIds[k];
     * sceneSpawns[k][p] holds x, y and direction for spawn point p + 1.
     */
    private static short[][][] sceneExits;
    private static short[][][] sceneSpawns;
    /**
     * sceneIdValue is the scene's id; sceneIndexValue is its row in the scene arrays.
     */
    private short sceneIdValue;
    private short sceneIndexValue;
    /**
     * Exit rectangles of the current scene; rectangle i corresponds to connect index i + 1 in
     * sceneConnects.
     */
    private short[][] activeConnects;
    /**
     * Flat groups of four shorts (x, y, w, h) from tile map layers 4 and 5, filled black in paint
     * layer 2.
     */
    private short[] mapBlocks;
    private short[] mapWalls;
    public short mapWidth;
    public short mapHeight;
    /**
     * Top-left corner of the camera in map pixels, kept between 0 and map size minus screen size.
     */
    private short viewX;
    private short viewY;
    private short viewWidth;
    private short viewHeight;
    /**
     * Offset that centres a map smaller than the screen; zero on axes where the map is at least
     * screen-sized.
     */
    private short originX;
    private short originY;
    /**
     * Minimap marker blink: the interval is the time before the next toggle, counted from
     * blinkStart.
     */
    private short blinkInterval;
    private long blinkStart;
    private boolean markersShown;
    /**
     * Parallel marker arrays, rebuilt from the world each time the markers switch to visible, so
     * markers hold still while shown.
     */
    private byte[] markerTeams;
    private short[] markerX;
    private short[] markerY;
    private GameScreen gameScreen;
    public TileMap tileMap;
    /**
     * Shake state stepped in update every third frame; shakeDir picks the sign pattern applied to
     * shakeTable values.
     */
    private byte shakeMode;
    /**
     * Shake modes: SHAKE_X toggles a fixed 4-pixel offset, while SHAKE_Y and SHAKE_BOTH step
     * through shakeTable.
     */
    public static byte SHAKE_X = 1;
    public static byte SHAKE_Y = 2;
    public static byte SHAKE_BOTH = 3;
    private boolean shaking;
    private byte shakeDir;
    /**
     * paint adds shakeOffsetY to the horizontal translation and shakeOffsetX to the vertical one.
     */
    private byte shakeOffsetY;
    private byte shakeOffsetX;
    private byte shakeStep;
    private byte[] shakeTable;
    public BattleRole bossTarget;
    /**
     * Screen-space blood splashes drawn in layer 4, outside the shaken clip.
     */
    private static Animator[] screenBlood;
    /**
     * Target of the next loadScene: [sceneId, 1-based spawn point], optionally followed by a focus
     * mode and its arguments. It stays set after loading, so save records the last loaded scene.
     */
    private static short[] pendingPoints;
    /**
     * In slow mode, the only layer paint draws this frame.
     */
    private byte slowModeLayer;
    /**
     * Key-capture state: captureIndex is the position in captureCodes of the next expected key,
     * and captureStart is when the last correct key arrived.
     */
    private static boolean captureRunning;
    private static Animator captureAnim;
    private static int[] captureCodes;
    private static long captureStart;
    private static byte captureIndex;
    /**
     * HUD images shared by all instances, loaded by loadImages; the constructor and the draw code
     * read their sizes.
     */
    private static Image imgLeft;
    private static Image imgRight;
    private static Image imgRightM;
    private static Image imgBigWeapon;
    private static Image imgSmallWeapon;
    private static Image imgInf;
    private static Image imgReload;
    private static Image imgUp;
    private static Image imgDown;
    private static Image imgMenuIcon;
    private static Image imgBarBg;
    private static Image imgBarHp;
    private static Image imgBarHpBg;
    private static Image imgBarPhy;
    private static Image imgBut1;
    private static Image imgBut3;
    private static Image imgBut7;
    private static Image imgBut9;
    /**
     * Set from the scene UI position entry "drawBul"; when true the left panel shows one icon per
     * loaded round.
     */
    private boolean drawBullets;
    /**
     * Number of frames stacked vertically in each weapon icon strip.
     */
    private byte weaponFrames;
    /**
     * Right and bottom anchors for HUD pieces drawn with BOTTOM|RIGHT anchoring, all computed once
     * in the constructor.
     */
    private short leftPanelRight;
    private short leftPanelBottom;
    private short hudRight;
    private short hudBottom;
    private short ammoRight;
    private short ammoBottom;
    private short bigWeaponRight;
    private short bigWeaponBottom;
    private short roundsRight;
    private short roundsBottom;
    private short arrowsRight;
    private short upArrowBottom;
    private short downArrowBottom;
    private short smallWeaponRight;
    private short smallWeaponBottom;
    private short shortcutBottom;
    /**
     * Side length in pixels of the square minimap area.
     */
    private byte minimapSize;
    private byte hudLeft;
    private byte barTop;
    private short sceneNameY;
    private short countdownY;
    private short findButtonY;
    private short messageTop;
    private short messageAreaHeight;
    private short reloadButtonX;
    /**
     * Parallel message arrays: text, remaining ticks (starting at 10) and colour selector 0 or 1.
     */
    private String[] messages;
    private byte[] messageTicks;
    private byte[] messageColors;
    /**
     * HP value that the background bar shows; it drops one point every third frame until it
     * reaches the real HP.
     */
    private int trailingHp;
    /**
     * Weapon swap animation state driven by drawWeaponHud.
     */
    private boolean swapping;
    private boolean swapReturning;
    private byte swapOffset;
    /**
     * Ammo type index for which currentIcon was loaded; -1 forces a load the first time.
     */
    private short iconIndex = -1;
    private Image currentIcon;
    /**
     * Death sequence: deathPhase 0 waits for the player's animation, 1 plays deathAnim, and 2
     * shows menuPanel.
     */
    private Animator deathAnim;
    private MenuPanel menuPanel;
    private byte deathPhase;
    /**
     * Map pixels per minimap pixel, plus the minimap's drawn size; both set in loadScene.
     */
    private short minimapScale;
    private short minimapWidth;
    private short minimapHeight;
    /**
     * Set when an exit was refused because enemies remain; while it is set, touching an exit does
     * nothing.
     */
    private boolean killAllWarned;
    /**
     * Camera step in pixels per frame; zero makes update reload it from the player's stepSize.
     */
    private static short cameraSpeed;
    /**
     * Camera focus: mode 0 follows focusX/focusY, mode 1 follows focusFighter, and -1 (after
     * resetFocus) follows the player.
     */
    private static boolean focusActive;
    private static short focusX;
    private static short focusY;
    private static Fighter focusFighter;
    private static byte focusMode;
    /**
     * When true, update advances the script once the camera reaches its target, then clears the
     * flag.
     */
    private static boolean focusPending;
    /**
     * effectAnims and effectRepeats are parallel and must be appended and removed together.
     */
    private static Animator[] effectAnims;
    private static byte[] effectRepeats;
    /**
     * Emotion animations, each removed after its last frame.
     */
    private static Animator[] emotionAnims;

    /**
     * Lays out the HUD from the screen size and the image sizes, so loadImages must have run
     * first.
     */
    public SceneScreen(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
        this.drawBullets = Utils.readByte(GameData.uiPosition("scene"), "drawBul") == 1;
        this.weaponFrames = 8;
        // Example for a 240x320 screen: hudRight = 239, ammoRight = 234, bigWeaponRight = 236.
        this.hudRight = (short) (GameCanvas.instance.screenWidth - 1);
        this.hudBottom = (short) (GameCanvas.instance.screenHeight - 1);
        // The left weapon panel ends where imgRight begins.
        this.leftPanelRight = (short) (GameCanvas.instance.screenWidth - imgRight.getWidth() - 1);
        this.leftPanelBottom = (short) (GameCanvas.instance.screenHeight - 1);
        this.ammoRight = (short) (this.hudRight - 5);
        this.ammoBottom = (short) (this.hudBottom - 5);
        this.bigWeaponRight = (short) (this.hudRight - 3);
        // Puts the big weapon icon one large-digit height above the ammo row.
        this.bigWeaponBottom = (short) (this.ammoBottom - GraphicsUtil.numEle2Spacing - 1);
        // Leaves room for eight blue digits (<< 3): with numBlueSpacing 6, roundsRight is 50
        // pixels left of ammoRight.
        this.roundsRight = (short) (this.ammoRight - (GraphicsUtil.numBlueSpacing << 3) - 2);
        this.roundsBottom = (short) (this.leftPanelBottom - 3);
        this.arrowsRight = (short) (this.hudRight - 1);
        // Stacks from the bottom up: imgRight, then the down arrow, the up arrow and the small
        // weapon icon, with 1–2 pixel gaps.
        this.downArrowBottom = (short) (this.hudBottom - imgRight.getHeight() - 2);
        this.upArrowBottom = (short) (this.downArrowBottom - imgDown.getHeight() - 1);
        this.smallWeaponRight = this.hudRight;
        this.smallWeaponBottom = (short) (this.upArrowBottom - imgUp.getHeight() - 1);
        // With bullet icons shown, the reload button sits left of the left panel; otherwise it is
        // centred, e.g. x 120 on a 240-wide screen.
        if (this.drawBullets && imgLeft != null) {
            this.reloadButtonX = (short) (this.leftPanelRight - imgLeft.getWidth() - imgBut9.getWidth() / 2 - 20);
        } else {
            this.reloadButtonX = (short) (GameCanvas.instance.screenWidth / 2);
        }

        // weaponFrames (8) divides the weapon strip heights in drawWeaponHud, so this
        // subtracts the height of one of the eight strip frames.
        this.shortcutBottom = (short) (this.smallWeaponBottom - imgSmallWeapon.getHeight() / this.weaponFrames - 5);
        // The minimap square is the smaller of the scaled panel height and scaleY(80).
        this.minimapSize = (byte) Math.min(BaseScreen.getScaledPanelHeight(), BaseScreen.scaleY(80));
        this.hudLeft = 4;
        this.barTop = 6;
        // The scene name, countdown and find button are stacked below the HP bar, each a line
        // height plus a gap apart.
        this.sceneNameY = (short) (this.barTop + imgBarBg.getHeight() + 2);
        this.countdownY = (short) (this.sceneNameY + Utils.lineHeight + 2);
        this.findButtonY = (short) (this.countdownY + Utils.lineHeight + 5);
        // Room for four text lines.
        this.messageAreaHeight = (short) (Utils.lineHeight << 2);
        // The message area ends 5 pixels above the menu icon: with lineHeight 16, a 20-pixel icon
        // and a 320-pixel screen, messageTop = 320 - 20 - 5 - 64 = 231.
        this.messageTop = (short) (GameCanvas.instance.screenHeight - imgMenuIcon.getHeight() - 5 - this.messageAreaHeight);
    }

    /**
     * Parses all static tables. The sceneIds == null guard makes later calls no-ops, unless the
     * scene table yielded no rows.
     */
    public static void loadScenes() {
        if (sceneIds == null) {
            String text = Utils.readText("/data/scene.txt");
            String[][] sceneData = Utils.parseTable(text, "data:", "dataEnd", null, "\t");
            String[][] uimapData = Utils.parseTable(text, "uimap:", "uimapEnd", null, "\t");

            // Scene columns: id, name, flags, map file, building file, music id and colour.
            for (int i = 0; sceneData != null && i < sceneData.length; ++i) {
                sceneIds = Utils.append(sceneIds, Utils.parseShort(sceneData[i][0]));
                sceneNames = Utils.append(sceneNames, sceneData[i][1]);
                sceneFlags = Utils.append(sceneFlags, Utils.parseInt(sceneData[i][2]));
                sceneFiles = Utils.append(sceneFiles, sceneData[i][3]);
                buildingFiles = Utils.append(buildingFiles, sceneData[i][4]);
                sceneMusic = Utils.append(sceneMusic, Utils.parseByte(sceneData[i][5]));
                sceneColors = Utils.append(sceneColors, Utils.parseByte(sceneData[i][6]));
            }

            // Sized up front so uiRects[i] lines up with row i of the other ui arrays.
            uiRects = new short[uimapData != null ? uimapData.length : 0][];

            for (int i = 0; uimapData != null && i < uimapData.length; ++i) {
                uiIds = Utils.append(uiIds, Utils.parseInt(uimapData[i][0]));
                uiNames = Utils.append(uiNames, uimapData[i][1]);
                uiConnects = Utils.append(uiConnects, Utils.splitShorts(uimapData[i][2], ","));
                // A "0" or missing rectangle column leaves that slot null.
                if (uimapData[i][3] != null && !uimapData[i][3].equals("0")) {
                    uiRects[i] = Utils.splitShorts(uimapData[i][3], ",");
                }
                uiPositions = Utils.append(uiPositions, Utils.splitShorts(uimapData[i][4], ","));
                uiFiles = Utils.append(uiFiles, uimapData[i][5]);
            }

            // Role columns: id, name, file, kind and flags; face rows: id and name.
            String roleText = Utils.readText("/data/role.txt");
            String[][] roleData = Utils.parseTable(roleText, "role:", "roleEnd", null, "\t");
            String[][] faceData = Utils.parseTable(roleText, "face:", "faceEnd", null, "\t");

            for (int i = 0; roleData != null && i < roleData.length; ++i) {
                roleIds = Utils.append(roleIds, Utils.parseShort(roleData[i][0]));
                roleNames = Utils.append(roleNames, roleData[i][1]);
                roleFiles = Utils.append(roleFiles, roleData[i][2]);
                roleKinds = Utils.append(roleKinds, Utils.parseByte(roleData[i][3]));
                roleFlags = Utils.append(roleFlags, Utils.parseByte(roleData[i][4]));
            }

            for (int i = 0; faceData != null && i < faceData.length; ++i) {
                faceIds = Utils.append(faceIds, Utils.parseShort(faceData[i][0]));
                faceNames = Utils.append(faceNames, faceData[i][1]);
            }

            String changeText = Utils.readText("/bin/sceneChange.txt");
            // SceneNum lists every scene that has change data; sceneExits and sceneSpawns are
            // indexed in the same order.
            sceneChangeIds = Utils.readShorts(changeText, "SceneNum");
            // Connect rows are split on "=" into shorts; see sceneConnects for the column order.
            sceneConnects = Utils.parseShortTable(changeText, "Connect:", "ConnectEnd", "=");
            sceneExits = new short[sceneChangeIds != null ? sceneChangeIds.length : 0][][];
            sceneSpawns = new short[sceneChangeIds != null ? sceneChangeIds.length : 0][][];

            // Per-scene sections are marked by the scene id; for id 12 the exits lie between
            // "S12A:" and "S12AEnd" and the spawns between "S12P:" and "S12PEnd".
            for (short index = 0; sceneChangeIds != null && index < sceneChangeIds.length; ++index) {
                sceneExits[index] = Utils.parseShortTable(changeText, new StringBuffer("S").append(sceneChangeIds[index]).append("A:").toString(), new StringBuffer("S").append(sceneChangeIds[index]).append("AEnd").toString(), "=");
                sceneSpawns[index] = Utils.parseShortTable(changeText, new StringBuffer("S").append(sceneChangeIds[index]).append("P:").toString(), new StringBuffer("S").append(sceneChangeIds[index]).append("PEnd").toString(), "=");
            }
        }

    }

    /**
     * Per-frame logic in a fixed order: camera, view propagation, focus notification, entity
     * updates, exit checks, target selection, shake, formation.
     */
    public final void update() {
        // A speed of zero is the marker for "use the player's step size".
        if (cameraSpeed == 0) {
            cameraSpeed = SaveManager.profile.stepSize;
        }

        // The camera target is the focus point, the focused fighter or the player; isViewSettled
        // and loadScene use the same choice.
        short targetX = 0;
        short targetY = 0;
        if (focusActive) {
            if (focusMode == 0) {
                targetX = focusX;
                targetY = focusY;
            } else if (focusMode == 1) {
                targetX = focusFighter.posX;
                targetY = focusFighter.posY;
            }
        } else {
            targetX = SaveManager.profile.posX;
            targetY = SaveManager.profile.posY;
        }

        // Centres the target, then clamps to the map; with a 240-wide screen and a 500-wide map, x
        // 450 gives 330, clamped to 260. A map narrower than the screen gives 0.
        short wantedX = (short) (targetX - GameCanvas.instance.screenWidth / 2);
        short wantedY = (short) (targetY - GameCanvas.instance.screenHeight / 2);
        if (wantedX < 0) {
            wantedX = 0;
        } else if (wantedX > this.mapWidth - GameCanvas.instance.screenWidth) {
            wantedX = (short) (this.mapWidth - GameCanvas.instance.screenWidth);
            if (wantedX < 0) {
                wantedX = 0;
            }
        }

        if (wantedY < 0) {
            wantedY = 0;
        } else if (wantedY > this.mapHeight - GameCanvas.instance.screenHeight) {
            wantedY = (short) (this.mapHeight - GameCanvas.instance.screenHeight);
            if (wantedY < 0) {
                wantedY = 0;
            }
        }

        // scroll the camera towards the target by cameraSpeed pixels per frame
        if (this.viewX < wantedX && this.viewX < this.mapWidth - GameCanvas.instance.screenWidth) {
            this.viewX += cameraSpeed;
            // Snaps to wantedX instead of overshooting; viewX 100, wanted 103 and speed 4 yields
            // 104, then 103.
            if (this.viewX > wantedX) {
                this.viewX = wantedX;
            }
        } else if (this.viewX > wantedX && this.viewX > 0) {
            this.viewX -= cameraSpeed;
            if (this.viewX < wantedX) {
                this.viewX = wantedX;
            }
        }

        // Same stepping and snapping vertically.
        if (this.viewY < wantedY && this.viewY < this.mapHeight - GameCanvas.instance.screenHeight) {
            this.viewY += cameraSpeed;
            if (this.viewY > wantedY) {
                this.viewY = wantedY;
            }
        } else if (this.viewY > wantedY && this.viewY > 0) {
            this.viewY -= cameraSpeed;
            if (this.viewY < wantedY) {
                this.viewY = wantedY;
            }
        }

        // On a map smaller than the screen, the view covers only the map.
        this.viewWidth = GameCanvas.instance.screenWidth <= this.mapWidth ? GameCanvas.instance.screenWidth : this.mapWidth;
        this.viewHeight = GameCanvas.instance.screenHeight <= this.mapHeight ? GameCanvas.instance.screenHeight : this.mapHeight;
        if (this.tileMap != null) {
            this.tileMap.setView(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        }

        if (GameScreen.world != null) {
            GameScreen.world.setView(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        }

        // Fires the script continuation only once the camera has fully arrived on both axes.
        if (focusPending && this.viewX == wantedX && this.viewY == wantedY) {
            GameCanvas.instance.gameScreen.scriptEngine.advance(0);
            focusPending = false;
        }

        Enemy.updateAll();
        BattleRole.updateAll();
        ActionEffects.prepare();
        ActionEffects.updateAll();
        Mechanism.updateAll(GameScreen.world.entities);
        // The world is re-sorted only every third frame.
        if (GameCanvas.instance.frameCounter % 3 == 0) {
            GameScreen.world.sort();
        }

        SaveManager.profile.update();
        PickupEffect.updateAll();
        TreasureBox.updateAll();
        // Exits are only checked while gameScreen.state is 3; showDeathMenu sets 4 and
        // resumeAfterDeath sets 3 again.
        if (this.gameScreen.state == 3) {
            boolean blocked = false;

            // blocked records whether the player is still on an exit while warned, so the warning
            // clears only after the player leaves every exit.
            for (int i = 0; this.activeConnects != null && i < this.activeConnects.length; ++i) {
                if (GraphicsUtil.rectsOverlap(SaveManager.profile.getRects(1), this.activeConnects[i])) {
                    if (this.killAllWarned) {
                        blocked = true;
                        break;
                    }

                    // Exit rectangles are 0-based in activeConnects but 1-based in sceneConnects.
                    int connectIndex = i + 1;

                    for (int j = 0; j < sceneConnects.length; ++j) {
                        if (sceneConnects[j][0] == this.sceneIdValue && sceneConnects[j][1] == connectIndex) {
                            // While scriptEngine.active is true, touching the exit never changes
                            // scene; if killAllRequired, the player's phase is reset and the
                            // message shows once.
                            if (GameCanvas.instance.gameScreen.scriptEngine.active) {
                                if (GameScreen.killAllRequired) {
                                    SaveManager.profile.setPhase((byte) 0);
                                    MessageBox.show("H\u00e3y gi\u1ebft to\u00e0n b\u1ed9 \u0111\u1ecbch nh\u00e2n trong c\u1ea3nh n\u00e0y!");
                                    this.killAllWarned = true;
                                    blocked = true;
                                }
                                break;
                            }

                            // Only the first matching connect row is used.
                            this.changeScene(new short[]{sceneConnects[j][2], sceneConnects[j][3]});
                            break;
                        }
                    }
                }
            }

            if (this.killAllWarned && !blocked) {
                this.killAllWarned = false;
            }
        }

        BattleRole.selectTarget(SaveManager.profile.getSelectBox());
        // Shake advances on every third frame only.
        if (this.shaking && GameCanvas.instance.frameCounter % 3 == 0) {
            // SHAKE_X flips offsetX between 0 and 4 until stopShake; it never reads shakeTable or
            // ends by itself. Modes other than the three constants do nothing here.
            if (this.shakeMode != SHAKE_Y && this.shakeMode != SHAKE_BOTH) {
                if (this.shakeMode == SHAKE_X) {
                    if (this.shakeOffsetX == 4) {
                        this.shakeOffsetX = 0;
                    } else if (this.shakeOffsetX == 0) {
                        this.shakeOffsetX = 4;
                    }
                }
            } else {
                // Directions 0–7 choose which offsets take the table value and with which sign; a
                // value outside 0–7 changes nothing, but the step still advances.
                if (this.shakeDir == 0) {
                    this.shakeOffsetX = this.shakeTable[this.shakeStep];
                } else if (this.shakeDir == 1) {
                    this.shakeOffsetX = (byte) (-this.shakeTable[this.shakeStep]);
                } else if (this.shakeDir == 2) {
                    this.shakeOffsetY = (byte) (-this.shakeTable[this.shakeStep]);
                } else if (this.shakeDir == 3) {
                    this.shakeOffsetY = this.shakeTable[this.shakeStep];
                } else if (this.shakeDir == 4) {
                    this.shakeOffsetY = (byte) (-this.shakeTable[this.shakeStep]);
                    this.shakeOffsetX = this.shakeTable[this.shakeStep];
                } else if (this.shakeDir == 5) {
                    this.shakeOffsetY = this.shakeTable[this.shakeStep];
                    this.shakeOffsetX = (byte) (-this.shakeTable[this.shakeStep]);
                } else if (this.shakeDir == 6) {
                    this.shakeOffsetY = (byte) (-this.shakeTable[this.shakeStep]);
                    this.shakeOffsetX = (byte) (-this.shakeTable[this.shakeStep]);
                } else if (this.shakeDir == 7) {
                    this.shakeOffsetY = this.shakeTable[this.shakeStep];
                    this.shakeOffsetX = this.shakeTable[this.shakeStep];
                }

                ++this.shakeStep;
                // When the table is exhausted, the shake ends and both offsets return to 0.
                if (this.shakeStep >= this.shakeTable.length) {
                    this.shakeStep = 0;
                    this.shakeOffsetY = 0;
                    this.shakeOffsetX = 0;
                    this.shakeTable = null;
                    this.shaking = false;
                }
            }
        }

        Formation.update();
    }

    /**
     * Draws the scene inside a clip inset by the origin plus the shake offset, then the HUD
     * without clip or shake; each block runs only if isLayerVisible allows its layer.
     */
    public final void paint(Graphics graphics) {
        // The clip is inset equally on both sides: a 200-wide map on a 240-wide screen gives
        // originX 20 and a 200-pixel clip starting at x 20.
        GraphicsUtil.pushClip(graphics, this.originX + this.shakeOffsetY, this.originY + this.shakeOffsetX, GameCanvas.instance.screenWidth - (this.originX + this.shakeOffsetY << 1), GameCanvas.instance.screenHeight - (this.originY + this.shakeOffsetX << 1));
        graphics.translate(this.originX + this.shakeOffsetY, this.originY + this.shakeOffsetX);
        if (this.isLayerVisible(0)) {
            if (this.tileMap != null) {
                this.tileMap.paintBottom(graphics);
            }

            // The two Hud.paint calls get opposite flags, so for player actions 3, 5 and 7 the
            // true call comes after the world instead of before it.
            Hud.paint(graphics, this.viewX, this.viewY, SaveManager.profile.action != 3 && SaveManager.profile.action != 5 && SaveManager.profile.action != 7);
            if (GameScreen.world != null) {
                GameScreen.world.paint(graphics);
            }

            Hud.paint(graphics, this.viewX, this.viewY, SaveManager.profile.action == 3 || SaveManager.profile.action == 5 || SaveManager.profile.action == 7);
        }

        if (this.isLayerVisible(1)) {
            if (this.tileMap != null) {
                this.tileMap.paintTop(graphics);
            }

            PickupEffect.paintAll(graphics, this.viewX, this.viewY);
            // Effect animations are positioned in map coordinates, so the view offset is undone for
            // them and restored after.
            graphics.translate(-this.viewX, -this.viewY);

            // Effects advance every second frame; on reaching their last frame they rewind and use
            // up one repeat, so repeat 2 plays twice before removal.
            for (int i = 0; effectAnims != null && i < effectAnims.length; ++i) {
                if (effectAnims[i] != null) {
                    effectAnims[i].paint(graphics);
                    if (GameCanvas.instance.frameCounter % 2 == 0) {
                        effectAnims[i].nextFrame(false);
                        if (effectAnims[i].getFrameIndex() >= effectAnims[i].getCurrentFrameCount() - 1) {
                            --effectRepeats[i];
                            effectAnims[i].setFrameIndex(0);
                            if (effectRepeats[i] <= 0) {
                                // effectRepeats must stay parallel to effectAnims, so both are
                                // removed at the same index. After a removal, the element moved
                                // into slot i is first visited on the next frame.
                                effectAnims = GraphicsUtil.removeAnimation(effectAnims, i);
                                effectRepeats = Utils.removeAt(effectRepeats, i);
                                GameCanvas.instance.gameScreen.scriptEngine.advance(2);
                            }
                        }
                    }
                }
            }

            // Restores the view offset before the world overlays, which draw in view space.
            graphics.translate(this.viewX, this.viewY);
            if (GameScreen.world != null) {
                GameScreen.world.paintOverlay(graphics);
            }

            if (GameScreen.world != null) {
                GameScreen.world.paintTop(graphics);
            }
        }

        if (this.isLayerVisible(2)) {
            graphics.translate(-this.viewX, -this.viewY);
            // Blocks are always filled black. A wall is filled unless the player overlaps it
            // shifted down by a quarter of the player's bounds height (10 pixels for a height of
            // 40).
            graphics.setColor(0);

            for (int i = 0; this.mapBlocks != null && i < this.mapBlocks.length; i += 4) {
                graphics.fillRect(this.mapBlocks[i], this.mapBlocks[i + 1], this.mapBlocks[i + 2], this.mapBlocks[i + 3]);
            }

            for (int i = 0; this.mapWalls != null && i < this.mapWalls.length; i += 4) {
                if (!GraphicsUtil.rectsOverlap(SaveManager.profile.getRects(1), new short[]{this.mapWalls[i], (short) (this.mapWalls[i + 1] + SaveManager.profile.getBounds()[3] / 4), this.mapWalls[i + 2], (short) (this.mapWalls[i + 3] + SaveManager.profile.getBounds()[3] / 4)})) {
                    graphics.fillRect(this.mapWalls[i], this.mapWalls[i + 1], this.mapWalls[i + 2], this.mapWalls[i + 3]);
                }
            }

            graphics.translate(this.viewX, this.viewY);
            ActionEffects.paintAll(graphics, this.viewX, this.viewY);
            graphics.translate(-this.viewX, -this.viewY);
            // Finished emotions are only collected here and removed after the loop, so indices
            // stay valid while iterating.
            byte[] finished = null;

            for (int i = 0; emotionAnims != null && i < emotionAnims.length; ++i) {
                emotionAnims[i].paint(graphics);
                if (GameCanvas.instance.frameCounter % 2 == 0) {
                    emotionAnims[i].nextFrame(false);
                }

                // The end test runs every frame, even on frames where the animation did not
                // advance.
                if (emotionAnims[i].getFrameIndex() >= emotionAnims[i].getCurrentFrameCount() - 1) {
                    finished = Utils.append(finished, i);
                }
            }

            graphics.translate(this.viewX, this.viewY);

            // Each removal moves the later finished ones down one slot.
            for (int i = 0; finished != null && i < finished.length; ++i) {
                emotionAnims = GraphicsUtil.removeAnimation(emotionAnims, finished[i] - i);
                GameCanvas.instance.gameScreen.scriptEngine.advance(2);
            }

            // Arrow and target marker take the view offset as arguments, since the translation is
            // back to view space here.
            TreasureBox.paintArrow(graphics, this.viewX, this.viewY);
            BattleRole.drawTarget(graphics, this.viewX, this.viewY);
        }

        if (this.isLayerVisible(3)) {
            Hero.drawIndicator(graphics, this.viewX, this.viewY);
            Enemy.drawHealthBars(graphics, this.viewX, this.viewY);
            // The capture animation is in map coordinates; it keeps animating until takeCaptureKey
            // clears it.
            if (captureAnim != null) {
                graphics.translate(-this.viewX, -this.viewY);
                captureAnim.paint(graphics);
                captureAnim.nextFrame(true);
                graphics.translate(this.viewX, this.viewY);
                // If no correct key arrives within 399 ms of the previous one, captureIndex
                // returns to 0 and the sequence restarts from its first code.
                if (captureStart > 0L && System.currentTimeMillis() - captureStart >= 399L) {
                    captureStart = 0L;
                    captureIndex = 0;
                }
            }

            Fighter.flushPending();
        }

        // Undoes the origin and shake translation, so layer 4 draws in plain screen coordinates.
        graphics.translate(-this.originX - this.shakeOffsetY, -this.originY - this.shakeOffsetX);
        GraphicsUtil.popClip(graphics);
        if (this.isLayerVisible(4)) {
            int index = 0;

            // Blood splashes advance every fifth frame and are removed once on their last frame;
            // index is not advanced after a removal, because the next effect shifts into it.
            while (screenBlood != null && index < screenBlood.length) {
                screenBlood[index].paint(graphics);
                if (screenBlood[index].getFrameIndex() < screenBlood[index].getCurrentFrameCount() - 1) {
                    if (GameCanvas.instance.frameCounter % 5 == 0) {
                        screenBlood[index].nextFrame(false);
                    }

                    ++index;
                    continue;
                }

                screenBlood = GraphicsUtil.removeAnimation(screenBlood, index);
            }

            // Debug overlay in map coordinates: tile debug, exit rectangles, event areas with
            // their ids, world debug and the scene id.
            if (GameConfig.debug) {
                graphics.translate(this.originX, this.originY);
                graphics.translate(-this.viewX, -this.viewY);
                if (this.tileMap != null) {
                    this.tileMap.paintDebug(graphics);
                }

                graphics.setColor(8255092);

                for (int i = 0; this.activeConnects != null && i < this.activeConnects.length; ++i) {
                    graphics.drawRect(this.activeConnects[i][0], this.activeConnects[i][1], this.activeConnects[i][2], this.activeConnects[i][3]);
                }

                EventRunner scripts = this.gameScreen.scriptEngine;
                if (GameConfig.debug) {
                    for (int i = 0; scripts.events != null && i < scripts.events.length; ++i) {
                        // Finished events are drawn in a different colour from pending ones.
                        if (Utils.contains(SaveManager.finishedEvents, scripts.events[i].id)) {
                            graphics.setColor(15597568);
                        } else {
                            graphics.setColor(16777215);
                        }

                        graphics.drawRect(scripts.events[i].area[0], scripts.events[i].area[1], scripts.events[i].area[2], scripts.events[i].area[3]);
                        graphics.drawString(new StringBuffer().append(scripts.events[i].id).toString(), scripts.events[i].area[0], scripts.events[i].area[1], Graphics.TOP | Graphics.LEFT);
                    }
                }

                GameScreen.world.paintDebug(graphics);
                graphics.translate(this.viewX, this.viewY);
                graphics.translate(-this.originX, -this.originY);
                graphics.setColor(65280);
                graphics.drawString(new StringBuffer("Tr\u00e0ng c\u1ea3nh: ").append(this.sceneIdValue).toString(), GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            }

            // HP and physical bars are clipped to the fraction of the bar image matching the
            // current value.
            if (SaveManager.roleInfoUiOpen) {
                graphics.drawImage(imgBarBg, this.hudLeft, this.barTop, Graphics.TOP | Graphics.LEFT);
                // the background bar trails the real hp value downwards
                if (SaveManager.profile.stats[1] > this.trailingHp) {
                    this.trailingHp = SaveManager.profile.stats[1];
                } else if (SaveManager.profile.stats[1] < this.trailingHp && GameCanvas.instance.frameCounter % 3 == 0) {
                    --this.trailingHp;
                }

                // Clip width = trailingHp * image width / stats[0]: with stats[0] 200, a trailing
                // value of 50 and a 100-pixel image, 25 pixels show.
                GraphicsUtil.pushClip(graphics, this.hudLeft + 2, this.barTop + 2, this.trailingHp * imgBarHpBg.getWidth() / SaveManager.profile.stats[0], imgBarHpBg.getHeight());
                graphics.drawImage(imgBarHpBg, this.hudLeft + 2, this.barTop + 2, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.popClip(graphics);
                GraphicsUtil.pushClip(graphics, this.hudLeft + 2, this.barTop + 2, SaveManager.profile.stats[1] * imgBarHp.getWidth() / SaveManager.profile.stats[0], imgBarHp.getHeight());
                // At or below half of stats[0], the HP bar is hidden one frame in four, so it
                // blinks.
                if (SaveManager.profile.stats[1] > SaveManager.profile.stats[0] / 2 || GameCanvas.instance.frameCounter % 4 != 0) {
                    graphics.drawImage(imgBarHp, this.hudLeft + 2, this.barTop + 2, Graphics.TOP | Graphics.LEFT);
                }

                GraphicsUtil.popClip(graphics);
                // The physical bar uses stats[3] out of stats[2] and blinks the same way while the
                // player is exhausted.
                GraphicsUtil.pushClip(graphics, this.hudLeft + 2, this.barTop + 9, SaveManager.profile.stats[3] * imgBarPhy.getWidth() / SaveManager.profile.stats[2], imgBarPhy.getHeight());
                if (!SaveManager.profile.isExhausted() || GameCanvas.instance.frameCounter % 4 != 0) {
                    graphics.drawImage(imgBarPhy, this.hudLeft + 2, this.barTop + 9, Graphics.TOP | Graphics.LEFT);
                }

                GraphicsUtil.popClip(graphics);
                BaseScreen.drawFraction(graphics, SaveManager.profile.stats[1], SaveManager.profile.stats[0], this.hudLeft + 2 + GraphicsUtil.numBlueSpacing * 3, this.barTop + 2 + 2, Graphics.BOTTOM | Graphics.HCENTER);
                // Survival mode shows the score in place of the scene name.
                if (SaveManager.isSurvivalMode()) {
                    GraphicsUtil.drawTextColored(graphics, new StringBuffer("\u0110i\u1ec3m Khi\u00eau chi\u1ebfn: ").append(ScoreManager.getScore()).toString(), this.hudLeft, this.sceneNameY, 12708607, 1645341, Graphics.TOP | Graphics.LEFT);
                } else {
                    GraphicsUtil.drawTextColored(graphics, this.getSceneName(), this.hudLeft, this.sceneNameY, 12708607, 1645341, Graphics.TOP | Graphics.LEFT);
                }

                Formation.drawCountdown(graphics, this.countdownY);
            }

            this.drawMinimap(graphics, GameCanvas.instance.screenWidth - 3);
            if (SaveManager.sysUiOpen) {
                graphics.drawImage(imgMenuIcon, 3, GameCanvas.instance.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
            }

            this.drawWeaponHud(graphics);
            if (SaveManager.shortCutUiOpen) {
                graphics.drawImage(imgBut7, this.smallWeaponRight, this.shortcutBottom, Graphics.BOTTOM | Graphics.RIGHT);
                if (SaveManager.profile.getShortcutItemNum() > 0) {
                    // The shortcut icon is drawn with a flag that is true only while
                    // ItemEffects.countOf reports at least one of the item.
                    short itemIndex = GameData.indexOfShort(GameData.itemIds, SaveManager.profile.getShortcutItemNum());
                    BaseScreen.drawIconAt(graphics, GameData.itemIcons[itemIndex], this.smallWeaponRight - 3, this.shortcutBottom - 16, Graphics.BOTTOM | Graphics.RIGHT, ItemEffects.countOf(SaveManager.profile.getShortcutItemNum()) > 0);
                    GraphicsUtil.drawNumberSprite(graphics, (byte) 1, ItemEffects.countOf(SaveManager.profile.getShortcutItemNum()), this.smallWeaponRight - 3 - 1, this.shortcutBottom - 16 + 3, Graphics.TOP | Graphics.RIGHT);
                }
            }

            this.drawMessages(graphics);
            if (SaveManager.findUiOpen && imgBut3 != null) {
                graphics.drawImage(imgBut3, this.hudLeft, this.findButtonY, Graphics.TOP | Graphics.LEFT);
            }

            // Countdown box in the top-right corner; glyph 10 between the numbers is the same
            // separator glyph used in the ammo display.
            if (GameScreen.countdown > 0) {
                long now = System.currentTimeMillis();
                int boxW = GraphicsUtil.numEle2Spacing * 5 + 10;
                int boxH = GraphicsUtil.numEle2Height + 10;
                int centerX = GameCanvas.instance.screenWidth - boxW / 2 - 5;
                int centerY = boxH / 2 + 5;
                int boxX = centerX - boxW / 2;
                int boxY = centerY - boxH / 2;
                // With countdown 10 and 2300 ms elapsed: hundredths = (1000 - 300) / 10 = 70 and
                // seconds = 10 - 2 - 1 = 7, so it shows 7 and 70.
                int hundredths = (int) (1000L - (now - GameScreen.countdownStart) % 1000L) / 10;
                int seconds;
                if ((seconds = (int) (GameScreen.countdown - (now - GameScreen.countdownStart) / 1000L - (hundredths > 0 ? 1 : 2))) >= 0) {
                    graphics.setColor(8459541);
                    graphics.fillRect(boxX, boxY, boxW, boxH);
                    graphics.setColor(14287365);
                    GraphicsUtil.drawRectFrame(graphics, boxX, boxY, boxW, boxH);
                    graphics.setColor(16692919);
                    GraphicsUtil.drawRectFrame(graphics, boxX + 1, boxY + 1, boxW - 2, boxH - 2);
                    GraphicsUtil.drawNumberSpriteAligned(graphics, (byte) 4, 10, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                    GraphicsUtil.drawNumberSprite(graphics, (byte) 4, seconds, centerX - GraphicsUtil.numEle2Spacing / 2, centerY, Graphics.VCENTER | Graphics.RIGHT);
                    GraphicsUtil.drawNumberSprite(graphics, (byte) 4, hundredths, centerX + GraphicsUtil.numEle2Spacing / 2, centerY, Graphics.VCENTER | Graphics.LEFT);
                }

                // On expiry, the countdown is zeroed before the script advances and countdownEvent
                // is triggered, so this runs once.
                if (now - GameScreen.countdownStart >= GameScreen.countdown * 1000) {
                    GameScreen.countdown = 0;
                    GameCanvas.instance.gameScreen.scriptEngine.advance(0);
                    EventRunner.trigger(GameScreen.countdownEvent);
                }
            }

            GameScreen.paintOverlay(graphics);
        }

        // in slow mode only one layer is drawn per frame, cycling through all five
        if (GameData.slowMode) {
            // slowModeLayer cycles 0..4.
            ++this.slowModeLayer;
            // slowModeLayer moves to the next layer after every paint call.
            if (this.slowModeLayer > 4) {
                this.slowModeLayer = 0;
            }
        }

    }

    /**
     * Outside slow mode every layer is visible; in slow mode only slowModeLayer is.
     */
    private boolean isLayerVisible(int layer) {
        if (!GameData.slowMode || GameData.slowMode && layer == this.slowModeLayer) {
            return true;
        }
        return false;
    }

    /**
     * Starts an input sequence: codes must be non-empty and are matched in order by
     * takeCaptureKey. The animation is drawn in map coordinates.
     */
    public static void startCapture(String path, int x, int y, int[] codes) {
        (captureAnim = GraphicsUtil.loadAnimation(null, path, -1, true)).setPosition(x, y);
        // captureIndex is not reset here; completion in takeCaptureKey or the timeout in paint
        // leaves it at 0.
        captureCodes = codes;
        captureRunning = true;
    }

    /**
     * Feeds one key into the capture sequence and returns whether capture is still running, so
     * callers can tell if the key was consumed.
     */
    public static boolean takeCaptureKey(int code) {
        if (captureRunning) {
            // A wrong key is ignored, not counted against the sequence; with codes {5, 5, 8},
            // presses 5, 3, 5, 8 still complete it, if each correct key comes within the paint
            // timeout.
            if (code == captureCodes[captureIndex]) {
                captureStart = System.currentTimeMillis();
                ++captureIndex;
            }

            // After the last code, all capture state is cleared and the script advances.
            if (captureIndex > captureCodes.length - 1) {
                captureRunning = false;
                captureAnim = null;
                captureCodes = null;
                captureStart = 0L;
                captureIndex = 0;
                GameCanvas.instance.gameScreen.scriptEngine.advance(0);
            }
        }

        return captureRunning;
    }

    /**
     * New messages start with 10 ticks, about 50 frames since drawMessages decrements on every
     * fifth frame; null text is only logged.
     */
    public final void addMessage(String text, int color) {
        if (text != null) {
            this.messages = Utils.append(this.messages, text);
            this.messageTicks = Utils.append(this.messageTicks, 10);
            this.messageColors = Utils.append(this.messageColors, color);
        } else {
            System.out.println(new StringBuffer("V\u1eadt ph\u1ea9m nh\u1eafc nh\u1edf gia nh\u1eadp th\u1ea5t b\u1ea1i: ").append(text).toString());
        }

    }

    private void drawMessages(Graphics graphics) {
        if (this.messages != null) {
            byte index = 0;

            while (this.messages != null && index < this.messages.length) {
                // The newest message sits on the bottom row; each older one is one line higher.
                short offset = (short) (Utils.lineHeight * (this.messages.length - 1 - index));
                // Only the last four messages are drawn, and only those whose row still fits
                // inside messageAreaHeight.
                if (this.messageAreaHeight - Utils.lineHeight - offset >= 0 && index >= this.messages.length - 1 - 3) {
                    // The backdrop is blended once per remaining tick, so it grows fainter as the
                    // ticks run out.
                    if (GameConfig.alphaFill) {
                        for (int i = 0; i < this.messageTicks[index]; ++i) {
                            GraphicsUtil.fillBlendRect(graphics, this.hudLeft, this.messageTop + this.messageAreaHeight - Utils.lineHeight - offset, Utils.font.stringWidth(this.messages[index]) + 4, Utils.lineHeight, 1778471, 20);
                        }
                    }

                    // Text is hidden for the last two ticks while the backdrop keeps fading.
                    if (this.messageTicks[index] >= 2) {
                        if (GameConfig.alphaFill) {
                            if (this.messageColors[index] == 0) {
                                graphics.setColor(10008776);
                            } else if (this.messageColors[index] == 1) {
                                graphics.setColor(13146264);
                            }
                        } else if (this.messageColors[index] == 0) {
                            graphics.setColor(9685989);
                        } else if (this.messageColors[index] == 1) {
                            graphics.setColor(15239304);
                        }

                        graphics.drawString(this.messages[index], this.hudLeft + 2, this.messageTop + this.messageAreaHeight - offset, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }

                boolean advance = true;
                // Ticks drop on every fifth frame; a message at 0 is removed from all three
                // arrays, and index stays put because the next message moves into its slot.
                if (GameCanvas.instance.frameCounter % 5 == 0) {
                    if (this.messageTicks[index] > 0) {
                        --this.messageTicks[index];
                    } else {
                        this.messages = Utils.removeAt(this.messages, index);
                        this.messageTicks = Utils.removeAt(this.messageTicks, index);
                        this.messageColors = Utils.removeAt(this.messageColors, index);
                        advance = false;
                    }
                }

                if (advance) {
                    ++index;
                }
            }

        }
    }

    /**
     * Does nothing unless the player has two weapons; drawWeaponHud runs the animation and the
     * actual swap.
     */
    public final void startWeaponSwap() {
        if (SaveManager.profile.hasTwoWeapons()) {
            this.swapping = true;
        }

    }

    /**
     * Draws the weapon panels, the ammo or infinity display, the reload button, and the big and
     * small weapon icons, and runs the swap animation.
     */
    private void drawWeaponHud(Graphics graphics) {
        if (SaveManager.weaponUiOpen && SaveManager.profile.weapons[SaveManager.profile.curWeaponSlot] != null) {
            Actor weapon;
            // Type 1 weapons, and any weapon while Gun.hasUnlimitedAmmo(), show the infinity image
            // instead of ammo counts.
            if ((weapon = (Actor) SaveManager.profile.weapons[SaveManager.profile.curWeaponSlot]).weaponType == 1) {
                graphics.drawImage(imgRightM, this.leftPanelRight, this.leftPanelBottom, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawImage(imgRight, this.hudRight, this.hudBottom, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawImage(imgInf, this.ammoRight, this.ammoBottom, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                // Any weapon not of type 1 is cast to Gun here, so it must be one.
                Gun slot = (Gun) weapon;
                if (Gun.hasUnlimitedAmmo()) {
                    graphics.drawImage(imgRightM, this.leftPanelRight, this.leftPanelBottom, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.drawImage(imgRight, this.hudRight, this.hudBottom, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.drawImage(imgInf, this.ammoRight, this.ammoBottom, Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    // loaded comes from getCharges and is drawn to the left of the slash; ammo is
                    // the count of the ammo item held.
                    short loaded = slot.getCharges();
                    short ammo = ItemEffects.countOf(slot.getAmmoId());
                    short ammoX = this.ammoRight;
                    // Ammo numbers are laid out right to left from ammoRight: the ammo count, then
                    // the slash one digit count further left, then the loaded count. For example,
                    // ammo 120 puts the slash 3 * numBlueSpacing left of ammoRight.
                    short slashX = (short) (ammoX - Utils.digitCount(ammo) * GraphicsUtil.numBlueSpacing);
                    short loadedX = (short) (slashX - GraphicsUtil.numBlueSpacing);
                    graphics.drawImage(imgRight, this.hudRight, this.hudBottom, Graphics.BOTTOM | Graphics.RIGHT);
                    if (this.drawBullets) {
                        graphics.drawImage(imgLeft, this.leftPanelRight, this.leftPanelBottom, Graphics.BOTTOM | Graphics.RIGHT);
                    } else {
                        graphics.drawImage(imgRightM, this.leftPanelRight, this.leftPanelBottom, Graphics.BOTTOM | Graphics.RIGHT);
                    }

                    // While reloading, the reloading image replaces the numbers and round icons.
                    if (slot.isReloading()) {
                        graphics.drawImage(imgReload, ammoX, this.ammoBottom, Graphics.BOTTOM | Graphics.RIGHT);
                    } else {
                        GraphicsUtil.drawNumberSprite(graphics, (byte) 1, ammo, ammoX, this.ammoBottom, Graphics.BOTTOM | Graphics.RIGHT);
                        GraphicsUtil.drawNumberSpriteAligned(graphics, (byte) 1, 10, slashX, this.ammoBottom, Graphics.BOTTOM | Graphics.RIGHT);
                        GraphicsUtil.drawNumberSprite(graphics, (byte) 1, loaded, loadedX, this.ammoBottom, Graphics.BOTTOM | Graphics.RIGHT);
                        if (this.drawBullets) {
                            short ammoIndex = GameData.indexOfShort(GameData.ammoIds, slot.getAmmoId());
                            // The round icon is reloaded only when the ammo type changes.
                            if (this.iconIndex != ammoIndex) {
                                this.iconIndex = ammoIndex;
                                this.currentIcon = GraphicsUtil.loadImage(null, new StringBuffer("/sys/").append(GameData.ammoIcons[ammoIndex]).toString(), 1);
                            }

                            // One icon per loaded round, capped at the ammo type's capacity, drawn
                            // leftwards from roundsRight.
                            short count = (short) Math.min(loaded, GameData.ammoCapacity[ammoIndex]);

                            for (int i = 0; i < count; ++i) {
                                graphics.drawImage(this.currentIcon, this.roundsRight - i * this.currentIcon.getWidth(), this.roundsBottom, Graphics.BOTTOM | Graphics.RIGHT);
                            }
                        }
                    }

                    // The reload button is drawn only for guns with limited ammo.
                    graphics.drawImage(imgBut9, this.reloadButtonX, GameCanvas.instance.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }

            // weapon icons bob up, then drop, then the weapons are swapped
            if (this.swapping) {
                // Swap trace: offset goes 0, 1, 2, then returning is set, then -2, -6, -10; on the
                // next frame the weapons swap and the state resets.
                if (!this.swapReturning) {
                    if (this.swapOffset < 2) {
                        ++this.swapOffset;
                    } else {
                        this.swapReturning = true;
                    }
                } else if (this.swapOffset > -8) {
                    this.swapOffset -= 4;
                } else {
                    SaveManager.profile.equipOtherWeapon();
                    this.swapOffset = 0;
                    this.swapReturning = false;
                    this.swapping = false;
                }
            }

            // The strip is split into weaponFrames rows and iconFrame selects the row; the small
            // icon moves opposite to the big one.
            Utils.drawFrame(graphics, imgBigWeapon, imgBigWeapon.getWidth(), imgBigWeapon.getHeight() / this.weaponFrames, weapon.iconFrame, this.bigWeaponRight, this.bigWeaponBottom + this.swapOffset, Graphics.BOTTOM | Graphics.RIGHT);
            // The small icon and the arrows need both weapon slots filled.
            if (SaveManager.profile.weapons[0] != null && SaveManager.profile.weapons[1] != null) {
                Actor other = (Actor) SaveManager.profile.weapons[SaveManager.profile.curWeaponSlot == 0 ? 1 : 0];
                Utils.drawFrame(graphics, imgSmallWeapon, imgSmallWeapon.getWidth(), imgSmallWeapon.getHeight() / this.weaponFrames, other.iconFrame, this.smallWeaponRight, this.smallWeaponBottom - this.swapOffset, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawImage(imgDown, this.arrowsRight, this.downArrowBottom, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawImage(imgUp, this.arrowsRight, this.upArrowBottom, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

    }

    /**
     * Areas are tested in order and the first hit wins; most touch areas are padded by 30 pixels
     * beyond their images.
     */
    public final void onPointer(int x, int y) {
        // The minimap area is the minimapSize square in the top-right corner.
        if (GraphicsUtil.hitTestPoint(x, y, new short[]{(short) (GameCanvas.instance.screenWidth - this.minimapSize), 0, this.minimapSize, this.minimapSize})) {
            this.gameScreen.handleCommand(49);
            return;
        }
        if (GraphicsUtil.hitTestPoint(x, y, new short[]{0, (short) (this.findButtonY - 30), (short) (imgBut3.getWidth() + 30), (short) (imgBut3.getHeight() + 60)})) {
            this.gameScreen.handleCommand(51);
            return;
        }
        if (GraphicsUtil.hitTestPoint(x, y, new short[]{(short) (this.smallWeaponRight - imgBut7.getWidth() - 30), (short) (this.shortcutBottom - imgBut7.getHeight()), (short) (imgBut7.getWidth() + 30), (short) imgBut7.getHeight()})) {
            this.gameScreen.handleCommand(55);
            return;
        }
        if (GraphicsUtil.hitTestPoint(x, y, new short[]{(short) (this.reloadButtonX - imgBut9.getWidth() / 2), (short) (GameCanvas.instance.screenHeight - imgBut9.getHeight() - 30), (short) imgBut9.getWidth(), (short) (imgBut9.getHeight() + 30)})) {
            this.gameScreen.handleCommand(57);
            return;
        }
        // The last area spans from the left panel's left edge to the screen's right edge, and from
        // just below the shortcut button to the bottom.
        if (GraphicsUtil.hitTestPoint(x, y, new short[]{(short) (this.leftPanelRight - imgLeft.getWidth()), (short) (this.shortcutBottom + 5), (short) (GameCanvas.instance.screenWidth - (this.leftPanelRight - imgLeft.getWidth())), (short) (GameCanvas.instance.screenHeight - (this.shortcutBottom + 5))})) {
            this.gameScreen.handleCommand(KeyMap.KEY_SWITCH);
        }
    }

    /**
     * target is [sceneId, spawn point, ...]; 1000 in either of the first two entries means no
     * scene change.
     */
    public final void changeScene(short[] target) {
        // A valid target becomes pendingPoints, which loadScene reads.
        if (target != null && target[0] != 1000 && target[1] != 1000) {
            pendingPoints = target;
            this.gameScreen.startSceneChange();
        } else {
            if (target == null) {
                System.out.println("\u0110\u1ed5i tr\u00e0ng c\u1ea3nh s\u1ed1 li\u1ec7u vi kh\u00f4ng");
                return;
            }

            // A target with exactly one entry equal to 1000 is logged; one with both equal to 1000
            // is ignored silently.
            if (target[0] != 1000 || target[1] != 1000) {
                System.out.println(new StringBuffer("Kh\u00f4ng c\u00f3 hi\u1ec7u qu\u1ea3 \u0111\u1ed5i tr\u00e0ng c\u1ea3nh va ch\u1ea1m khung sai l\u1ea7m con ng\u1ef1a: ").append(target[0]).toString());
            }
        }

    }

    /**
     * Black screen with only the player drawn at its map position, then the death phases.
     */
    public final void paintDeath(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        graphics.translate(this.originX + this.shakeOffsetY, this.originY + this.shakeOffsetX);
        graphics.translate(-this.viewX, -this.viewY);
        SaveManager.profile.paint(graphics);
        graphics.translate(this.viewX, this.viewY);
        graphics.translate(-this.originX - this.shakeOffsetY, -this.originY - this.shakeOffsetX);
        if (this.deathPhase == 0) {
            // Phase 0 waits for the player's animation to reach its last frame, then raises the
            // frame rate, loads the death animation and builds the menu.
            if (SaveManager.profile.animator.getFrameIndex() >= SaveManager.profile.animator.getCurrentFrameCount() - 1) {
                GameCanvas.instance.setFrameRate(35);
                this.deathAnim = GraphicsUtil.loadAnimation(this.deathAnim, "/battle/died.av", -1, true);
                this.deathAnim.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 3);
                String[] options;
                if (SaveManager.isSurvivalMode()) {
                    options = new String[]{"H\u1ed3i sinh", "G\u1eedi \u0111i\u1ec3m", "M\u1ed9t l\u1ea7n n\u1eefa b\u1eaft \u0111\u1ea7u", "V\u1ec1 menu ch\u00ednh"};
                } else {
                    options = new String[]{"H\u1ed3i sinh", "\u0110\u1ecdc d\u1eef li\u1ec7u", "V\u1ec1 menu ch\u00ednh"};
                }

                // Without revive enabled, the first option is dropped.
                if (!GameData.reviveEnabled) {
                    options = Utils.removeAt(options, 0);
                }

                this.menuPanel = new MenuPanel(options);
                ++this.deathPhase;
            }
        } else if (this.deathPhase == 1 || this.deathPhase == 2) {
            // With scripted death the animation is not drawn, although phase 1 still steps it.
            if (!GameScreen.scriptedDeath) {
                this.deathAnim.paint(graphics);
            }

            if (this.deathPhase == 1) {
                if (GameCanvas.instance.frameCounter % 2 == 0) {
                    this.deathAnim.nextFrame(false);
                }

                if (this.deathAnim.getFrameIndex() >= this.deathAnim.getCurrentFrameCount() - 1) {
                    ++this.deathPhase;
                }
            } else {
                // In phase 2, scripted death advances the script on every paint instead of showing
                // the menu.
                if (GameScreen.scriptedDeath) {
                    GameCanvas.instance.gameScreen.scriptEngine.advance(0);
                    return;
                }

                this.menuPanel.paint(graphics);
            }
        }

    }

    /**
     * Slows the frame rate and sets state 4; update only checks exits in state 3.
     */
    public static void showDeathMenu() {
        GameCanvas.instance.setFrameRate(10);
        GameCanvas.instance.gameScreen.state = 4;
    }

    /**
     * Keys are handled only in phase 2 of a non-scripted death.
     */
    public final void onKey(int key) {
        if (this.deathPhase == 2 && !GameScreen.scriptedDeath) {
            if (key != KeyMap.softLeftCode && key != 8 && key != 51) {
                // Keys 1 and 6 go to the menu; soft-left, 8 and 51 act on the selected option, and
                // other keys are ignored.
                if (key == 1 || key == 6) {
                    this.menuPanel.handleKey(key);
                }

            } else {
                // Options are matched by their label text, so these strings must equal the labels
                // built in paintDeath.
                if (this.menuPanel.getSelected().equals("H\u1ed3i sinh")) {
                    BaseScreen.pay(ShopItems.revive);
                } else if (this.menuPanel.getSelected().equals("\u0110\u1ecdc d\u1eef li\u1ec7u")) {
                    SaveManager.showSaveMenu(false);
                } else if (this.menuPanel.getSelected().equals("V\u1ec1 menu ch\u00ednh")) {
                    GameCanvas.instance.openMenu();
                } else if (this.menuPanel.getSelected().equals("G\u1eedi \u0111i\u1ec3m")) {
                    ScoreManager.warnBeforeSend();
                } else if (this.menuPanel.getSelected().equals("M\u1ed9t l\u1ea7n n\u1eefa b\u1eaft \u0111\u1ea7u")) {
                    GameCanvas.instance.openGame();
                }

            }
        }
    }

    /**
     * The reset runs only after phase 0 has created deathAnim; an earlier call leaves the state
     * alone.
     */
    private void resetDeath() {
        if (this.deathAnim != null) {
            this.deathAnim = null;
            this.menuPanel = null;
            this.deathPhase = 0;
        }

    }

    /**
     * With radar allowed this draws the minimap ending at right; without it, only the button image
     * is drawn when the map UI is open.
     */
    private void drawMinimap(Graphics graphics, int right) {
        if (SaveManager.mapUiOpen) {
            if (SaveManager.allowShowRadar) {
                // blinkStart starts at 0, so the first call toggles the markers on at once.
                int left = right - this.minimapWidth;
                // markers blink: visible for 500 ms, hidden for 200 ms
                if (System.currentTimeMillis() - this.blinkStart >= this.blinkInterval) {
                    this.markersShown = !this.markersShown;
                    if (this.markersShown) {
                        this.markerTeams = null;
                        this.markerX = null;
                        this.markerY = null;

                        for (int i = 0; i < GameScreen.world.entities.length; ++i) {
                            Fighter fighter;
                            // Only kind 1 entities are marked. Neutral fighters are cast to
                            // BattleRole and shown only if isEnemy(), so every neutral
                            // fighter must be a BattleRole.
                            if (GameScreen.world.entities[i] != null && GameScreen.world.entities[i].kind == 1
                                    && (fighter = (Fighter) GameScreen.world.entities[i]) != null
                                    && (fighter.team != Fighter.TEAM_SUMMON || ((BattleRole) fighter).isEnemy())) {
                                // Marker position = left + posX / scale and 3 + posY / scale;
                                // scale 7 and posX 350 give left + 50.
                                this.markerTeams = Utils.append(this.markerTeams, fighter.team);
                                this.markerX = Utils.append(this.markerX, left + fighter.posX / this.minimapScale);
                                this.markerY = Utils.append(this.markerY, 3 + fighter.posY / this.minimapScale);
                            }
                        }

                        this.blinkInterval = 500;
                    } else {
                        this.blinkInterval = 200;
                    }

                    this.blinkStart = System.currentTimeMillis();
                }

                // The minimap sits 3 pixels below the top edge.
                GraphicsUtil.fillBlendRect(graphics, left, 3, this.minimapWidth, this.minimapHeight, 13948116, 60);
                // tileMap must be loaded, since its layer 1 is drawn as the minimap
                // background.
                this.drawMinimapRects(graphics, this.tileMap.getLayer(1), left, 3, 6184542);

                // Exits of the current scene are drawn over the layer-1 rectangles.
                for (byte b = 0; this.activeConnects != null && b < this.activeConnects.length; ++b) {
                    this.drawMinimapRects(graphics, this.activeConnects[b], left, 3, 2089031);
                }

                if (this.markersShown) {
                    for (int i = 0; this.markerX != null && this.markerY != null && i < this.markerX.length; ++i) {
                        // Markers outside the minimapSize square anchored at the minimap's left
                        // edge are skipped.
                        if (Utils.rectsIntersect(left, 3, this.minimapSize, this.minimapSize, this.markerX[i], this.markerY[i], 0, 0)) {
                            // Teams other than the three listed keep the previous colour.
                            byte team = this.markerTeams[i];
                            short markX = this.markerX[i];
                            short markY = this.markerY[i];
                            if (team == Fighter.TEAM_PLAYER) {
                                graphics.setColor(689887);
                            } else if (team == Fighter.TEAM_ENEMY) {
                                graphics.setColor(16711680);
                            } else if (team == Fighter.TEAM_SUMMON) {
                                graphics.setColor(16235369);
                            }

                            // Each marker is a 3x3 square whose lower-right pixel is one above and
                            // left of the point.
                            graphics.fillRect(markX - 2, markY - 2, 3, 3);
                        }
                    }
                }

                graphics.setColor(12708607);
                // The frame surrounds the minimap with a 2-pixel margin.
                GraphicsUtil.drawRectFrame(graphics, left - 2, 1, this.minimapWidth + 4, this.minimapHeight + 4);
                return;
            }
            graphics.drawImage(imgBut1, GameCanvas.instance.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
        }

    }

    /**
     * Scales flat (x, y, w, h) groups into minimap pixels; an incomplete trailing group is skipped
     * by the loop bound.
     */
    private void drawMinimapRects(Graphics graphics, short[] rects, int left, int top, int color) {
        if (rects != null) {
            graphics.setColor(color);

            for (short i = 0; i < rects.length - 3; i += 4) {
                short rectX = (short) (left + rects[i] / this.minimapScale);
                short rectY = (short) (3 + rects[i + 1] / this.minimapScale);
                // Non-zero scaled sizes get one extra pixel and zero becomes 1: with scale 7, w 30
                // gives 5 and w 5 gives 1.
                short rectW = (short) (rects[i + 2] / this.minimapScale + (rects[i + 2] / this.minimapScale > 0 ? 1 : 0));
                short rectH = (short) (rects[i + 3] / this.minimapScale + (rects[i + 3] / this.minimapScale > 0 ? 1 : 0));
                graphics.fillRect(rectX, rectY, rectW == 0 ? 1 : rectW, rectH == 0 ? 1 : rectH);
            }
        }

    }

    /**
     * Builds the scene for pendingPoints, reporting progress to the loading screen; the order
     * matters, because entities load into the fresh world and the camera needs map sizes.
     */
    public final void loadScene(LoadingScreen loading) {
        loading.setProgress(20);
        // With no pending target, the start point of the current mode is used.
        if (pendingPoints == null) {
            if (SaveManager.isSurvivalMode()) {
                pendingPoints = GameData.challengeStart;
                ScoreManager.startStats();
            } else {
                pendingPoints = GameData.newGameStart;
            }
        }
        // Empties all scene systems and creates a new world before anything is loaded.
        clearScene();
        try {
            System.gc();
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        loading.setProgress(60);
        // sceneIndex indexes the scene arrays; changeIndex is -1 for scenes without change data.
        short sceneIndex = GameData.indexOfShort(sceneIds, pendingPoints[0]);
        short changeIndex = GameData.indexOfShort(sceneChangeIds, pendingPoints[0]);
        // Spawn points are 1-based in the target, 0-based in sceneSpawns; a scene without change data keeps the player's position.
        short pointIndex = (short) (pendingPoints[1] - 1);
        loading.setProgress(65);
        // A scene without change data keeps the player's position and uses their state as the
        // direction.
        short spawnX = changeIndex < 0 ? SaveManager.profile.posX : sceneSpawns[changeIndex][pointIndex][0];
        short spawnY = changeIndex < 0 ? SaveManager.profile.posY : sceneSpawns[changeIndex][pointIndex][1];
        short spawnDir = changeIndex < 0 ? SaveManager.profile.state : sceneSpawns[changeIndex][pointIndex][2];
        // loaded holds the player where they are for exactly one scene load.
        if (SaveManager.profile.loaded) {
            SaveManager.profile.loaded = false;
        } else {
            // The direction is wrapped with % 4, so a stored 6 becomes 2.
            SaveManager.profile.setPosition(spawnX, spawnY);
            SaveManager.profile.setDirection(spawnDir % 4);
            SaveManager.profile.setPhase((byte) 0);
        }
        GameScreen.world.add(SaveManager.profile);
        EntityLayer.setFacingTable(new int[]{0, 1, 4, 5, 12, 13, 28, 29, 33, 34, 36, 37, 41, 42, 44, 45, 48, 50, 49, 51, 52, 53, 56, 58, 57,
                59, 60, 61, 64, 66, 65, 67, 68, 69, 72, 74, 73, 75, 76, 77, 80, 82, 81, 83, 84, 85, 88, 90, 89, 91, 92,
                93, 96, 98, 97, 99, 100, 101, 104, 106, 108, 109, 112, 114, 113, 115, 116, 117, 120, 122, 121, 123, 16,
                17, 20, 21},
                new int[]{1, 0, 5, 4, 13, 12, 29, 28, 28, 28, 37, 36, 36, 36, 45, 44, 50, 48, 51, 49, 53, 52, 58, 56,
                59, 57, 61, 60, 66, 64, 67, 66, 69, 68, 74, 72, 75, 73, 77, 76, 82, 80, 83, 81, 85, 84, 90, 88, 91, 89,
                93, 92, 98, 96, 99, 97, 101, 100, 106, 104, 109, 108, 114, 112, 115, 113, 117, 116, 122, 120, 123, 121,
                17, 16, 21, 20});
        loading.setProgress(75);
        // Per-scene content is loaded by scene id into the cleared systems.
        Enemy.loadAreaEnemies(pendingPoints[0]);
        PickupEffect.load(pendingPoints[0]);
        TreasureBox.spawnBoxes(pendingPoints[0]);
        Mechanism.loadMechanism(pendingPoints[0]);
        BattleRole.loadRoles(pendingPoints[0]);
        // buildingIndex equals sceneIndex, since both look up the same id.
        short buildingIndex = GameData.indexOfShort(sceneIds, pendingPoints[0]);
        // Buildings are loaded only for scenes naming a building file; the phase and flags must be
        // set on the world first.
        if (!"".equals(buildingFiles[buildingIndex])) {
            GameScreen.world.setPhase(SaveManager.phase);
            GameScreen.world.setFlags(SaveManager.finishedEvents);
            GameScreen.world.loadBuildings(new StringBuffer("/building/").append(buildingFiles[buildingIndex]).append(".dat").toString(), "/sprite/",
                    "/sprite/pics");
        }
        loading.setProgress(80);
        // Map size sets the centring origins: a 200-wide map on a 240-wide screen gives originX
        // 20.
        this.tileMap = new TileMap();
        this.tileMap.load(new StringBuffer("/map/").append(sceneFiles[sceneIndex]).toString());
        this.tileMap.loadImages("pics");
        this.mapWidth = this.tileMap.getWidth();
        this.mapHeight = this.tileMap.getHeight();
        this.originX = 0;
        if (this.mapWidth < GameCanvas.instance.screenWidth) {
            this.originX = (short) ((GameCanvas.instance.screenWidth - this.mapWidth) / 2);
        }
        this.originY = 0;
        if (this.mapHeight < GameCanvas.instance.screenHeight) {
            this.originY = (short) ((GameCanvas.instance.screenHeight - this.mapHeight) / 2);
        }
        // Extra entries: [2] 0 focuses on point ([3], [4]); [2] 1 focuses on the unit with id [3];
        // neither notifies the script.
        if (pendingPoints.length > 2) {
            if (pendingPoints[2] == 0) {
                focusOn(pendingPoints[3], pendingPoints[4], SaveManager.profile.stepSize, false);
            } else if (pendingPoints[2] == 1) {
                Fighter target;
                if ((target = GameScreen.findUnitById(pendingPoints[3])) != null) {
                    focusOnFighter(target, SaveManager.profile.stepSize, false);
                } else {
                    System.out.println("Ti\u00eau \u0111i\u1ec3m \u0111\u1ed1i t\u01b0\u1ee3ng kh\u00f4ng t\u1ed3n t\u1ea1i");
                }
            }
        }
        // The camera is placed directly on the clamped target, so a new scene does not scroll in.
        short targetX = 0;
        short targetY = 0;
        if (focusActive) {
            if (focusMode == 0) {
                targetX = focusX;
                targetY = focusY;
            } else if (focusMode == 1) {
                targetX = focusFighter.posX;
                targetY = focusFighter.posY;
            }
        } else {
            targetX = SaveManager.profile.posX;
            targetY = SaveManager.profile.posY;
        }
        this.viewX = (short) (targetX - GameCanvas.instance.screenWidth / 2);
        this.viewY = (short) (targetY - GameCanvas.instance.screenHeight / 2);
        this.viewWidth = GameCanvas.instance.screenWidth <= this.mapWidth ? GameCanvas.instance.screenWidth : this.mapWidth;
        this.viewHeight = GameCanvas.instance.screenHeight <= this.mapHeight ? GameCanvas.instance.screenHeight : this.mapHeight;
        if (this.viewX < 0) {
            this.viewX = 0;
        } else if (this.viewX > this.mapWidth - GameCanvas.instance.screenWidth) {
            this.viewX = (short) (this.mapWidth - GameCanvas.instance.screenWidth);
            if (this.viewX < 0) {
                this.viewX = 0;
            }
        }
        if (this.viewY < 0) {
            this.viewY = 0;
        } else if (this.viewY > this.mapHeight - GameCanvas.instance.screenHeight) {
            this.viewY = (short) (this.mapHeight - GameCanvas.instance.screenHeight);
            if (this.viewY < 0) {
                this.viewY = 0;
            }
        }
        this.tileMap.setView(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        // Layers 4 and 5 become the black blocks and walls drawn in paint.
        this.mapBlocks = this.tileMap.getLayer(4);
        this.mapWalls = this.tileMap.getLayer(5);
        GameScreen.world.setView(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        loading.setProgress(85);
        short musicIndex;
        // A music id not found in the music table stops music; a found one plays only while music
        // is enabled.
        if ((musicIndex = GameData.indexOfShort(GameData.musicIds, sceneMusic[sceneIndex])) >= 0) {
            String music = GameData.musicFiles[musicIndex];
            if (GameData.musicEnabled) {
                GameCanvas.playSound(new StringBuffer("/music/").append(music).toString());
            }
        } else {
            GameCanvas.stopMusic();
        }
        // the minimap is a square of minimapSize pixels covering the larger map side
        byte restX = (byte) (this.mapWidth % this.minimapSize);
        byte restY = (byte) (this.mapHeight % this.minimapSize);
        // Each side is rounded up to a multiple of minimapSize. For minimapSize 80 and a 500x300
        // map: 560 and 320 give mapSize 560, scale 7, width 80 - 60/7 = 72 and height 80 - 260/7 =
        // 43.
        short mapSize = (short) Math.max((short) (this.mapWidth - restX + (restX > 0 ? this.minimapSize : (byte) 0)),
                (short) (this.mapHeight - restY + (restY > 0 ? this.minimapSize : (byte) 0)));
        this.minimapScale = (short) (mapSize / this.minimapSize);
        this.minimapWidth = (short) (this.minimapSize - (mapSize - this.mapWidth) / this.minimapScale);
        this.minimapHeight = (short) (this.minimapSize - (mapSize - this.mapHeight) / this.minimapScale);
        loading.setProgress(90);
        // Each scene gets a fresh event runner holding only its own events.
        this.gameScreen.scriptEngine = new EventRunner();
        this.gameScreen.scriptEngine.loadEvents(pendingPoints[0]);
        Task.clearActive();
        Task.activateGroup(pendingPoints[0]);
        loading.setProgress(95);
        // The scene id is stored late, so getSceneName reflects the new scene only after this
        // point.
        this.sceneIdValue = pendingPoints[0];
        this.sceneIndexValue = GameData.indexOfShort(sceneIds, this.sceneIdValue);
        // If there is no change data at all, activeConnects is left unchanged.
        if (sceneChangeIds != null) {
            short connectIndex = GameData.indexOfShort(sceneChangeIds, pendingPoints[0]);
            this.activeConnects = connectIndex < 0 ? null : sceneExits[connectIndex];
        }
        GameCanvas.instance.pendingData = null;
        // Slow mode adds five 2-second pauses, raising progress to 96–100, and is switched off
        // afterwards, so later frames draw every layer.
        if (GameData.slowMode) {
            loading.enableStepMode();
            for (int i = 1; i <= 5; i++) {
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                loading.setProgress(i + 95);
            }
            GameData.slowMode = false;
            return;
        }
        loading.setProgress(100);
    }

    /**
     * Moves only the tile map and world views, without clamping and without touching viewX or
     * viewY, so the next update overrides it.
     */
    public final void centerView(int x, int y) {
        int left = x - GameCanvas.instance.screenWidth / 2;
        int top = y - GameCanvas.instance.screenHeight / 2;
        if (this.tileMap != null) {
            this.tileMap.setView(left, top, this.viewWidth, this.viewHeight);
        }
        if (GameScreen.world != null) {
            GameScreen.world.setView(left, top, this.viewWidth, this.viewHeight);
        }
    }

    /**
     * Same target and clamp as update; returns true only when the camera sits exactly on it.
     */
    public final boolean isViewSettled() {
        short targetX = 0;
        short targetY = 0;
        if (focusActive) {
            if (focusMode == 0) {
                targetX = focusX;
                targetY = focusY;
            } else if (focusMode == 1) {
                targetX = focusFighter.posX;
                targetY = focusFighter.posY;
            }
        } else {
            targetX = SaveManager.profile.posX;
            targetY = SaveManager.profile.posY;
        }
        short wantedX = (short) (targetX - GameCanvas.instance.screenWidth / 2);
        short wantedY = (short) (targetY - GameCanvas.instance.screenHeight / 2);
        if (wantedX < 0) {
            wantedX = 0;
        } else if (wantedX > this.mapWidth - GameCanvas.instance.screenWidth && (wantedX = (short) (this.mapWidth - GameCanvas.instance.screenWidth)) < 0) {
            wantedX = 0;
        }
        if (wantedY < 0) {
            wantedY = 0;
        } else if (wantedY > this.mapHeight - GameCanvas.instance.screenHeight && (wantedY = (short) (this.mapHeight - GameCanvas.instance.screenHeight)) < 0) {
            wantedY = 0;
        }
        if (this.viewX == wantedX && this.viewY == wantedY) {
            return true;
        }
        return false;
    }

    /**
     * Loads /bin/s<id>c.txt (s12c.txt for scene 12), takes the "role<unitId>:" section of
     * bossTarget, and starts the script of the group matching the current phase.
     */
    public final void runSceneScript() {
        String text;
        if ((text = Utils.readText(new StringBuffer("/bin/s").append(this.sceneIdValue).append("c.txt").toString())) != null) {
            String roleText;
            byte amount = Utils.readByte(roleText = Utils.extractSection(text, new StringBuffer("role").append(this.bossTarget.unitId).append(":").toString(),
                    new StringBuffer("role").append(this.bossTarget.unitId).append("End").toString()), "amount");
            // The fallback is the first group with no phase list or with the list {0}.
            String[][] fallback = null;
            for (byte b = 0; b < amount; b++) {
                String group;
                byte[] phases;
                if ((phases = Utils.readBytes(group = Utils.extractSection(roleText, new StringBuffer("group").append(b + 1).append(":").toString(),
                        new StringBuffer("group").append(b + 1).append("End").toString()), "phase")) == null
                        || phases != null && phases.length == 1 && phases[0] == 0) {
                    fallback = Utils.parseLines(group, "script:", "scriptEnd", null);
                    break;
                }
            }
            boolean found = false;
            String[][] lines = null;
            // The first group whose phases include SaveManager.phase wins; otherwise the fallback
            // is used, and with neither no event starts.
            for (byte b = 0; b < amount; b++) {
                String group;
                if (Utils.contains(Utils.readBytes(group = Utils.extractSection(roleText, new StringBuffer("group").append(b + 1).append(":").toString(),
                        new StringBuffer("group").append(b + 1).append("End").toString()), "phase"), SaveManager.phase)) {
                    lines = Utils.parseLines(group, "script:", "scriptEnd", null);
                    found = true;
                    break;
                }
            }
            if (!found && fallback != null) {
                lines = fallback;
                found = true;
            }
            if (found && lines != null) {
                Event data;
                (data = new Event()).script = lines;
                GameCanvas.instance.gameScreen.scriptEngine.startEvent(data);
            }
        }
    }

    /**
     * Both getters index by sceneIndexValue, set at the end of loadScene.
     */
    public final String getSceneName() {
        return sceneNames[this.sceneIndexValue];
    }

    public final byte getSceneColor() {
        return sceneColors[this.sceneIndexValue];
    }

    /**
     * Moves to spawn point 1 of the next row of the scene table, wrapping from the last row to the
     * first.
     */
    public final void nextScene() {
        short next;
        if ((next = (short) (this.sceneIndexValue + 1)) > sceneIds.length - 1) {
            next = 0;
        }
        this.changeScene(new short[]{sceneIds[next], 1});
    }

    public final short getSceneId() {
        return this.sceneIdValue;
    }

    /**
     * Points the camera at (x, y) at the given speed; with notify, update advances the script on
     * arrival.
     */
    public static void focusOn(int x, int y, int speed, boolean notify) {
        focusMode = 0;
        focusX = (short) x;
        focusY = (short) y;
        focusActive = true;
        focusPending = notify;
        cameraSpeed = (short) speed;
    }

    /**
     * Follows the fighter's live position each frame until resetFocus.
     */
    public static void focusOnFighter(Fighter fighter, int speed, boolean notify) {
        focusMode = 1;
        focusFighter = fighter;
        focusActive = true;
        focusPending = notify;
        cameraSpeed = (short) speed;
    }

    /**
     * Does nothing without a player; otherwise it returns the camera to the player at the player's
     * step size and resets the player's phase.
     */
    public static void resetFocus(boolean notify) {
        if (SaveManager.profile != null) {
            focusActive = false;
            focusX = 0;
            focusY = 0;
            focusFighter = null;
            focusMode = -1;
            focusPending = notify;
            SaveManager.profile.setPhase((byte) 0);
            cameraSpeed = SaveManager.profile.stepSize;
        }
    }

    public static short[] getViewPosition() {
        return new short[]{GameCanvas.instance.gameScreen.sceneScreen.viewX, GameCanvas.instance.gameScreen.sceneScreen.viewY};
    }

    /**
     * Map to screen: originX + x - viewX; with origin 0 and view 100, map x 150 is screen x 50.
     * Shake is not included.
     */
    public static short toScreenX(int x) {
        return (short) (GameCanvas.instance.gameScreen.sceneScreen.originX + x - GameCanvas.instance.gameScreen.sceneScreen.viewX);
    }

    public static short toScreenY(int y) {
        return (short) (GameCanvas.instance.gameScreen.sceneScreen.originY + y - GameCanvas.instance.gameScreen.sceneScreen.viewY);
    }

    /**
     * Names in SaveManager.cnIds/cnNames take precedence over the role table.
     */
    public static String getRoleName(short roleId) {
        String name = null;
        if (Utils.contains(SaveManager.cnIds, roleId)) {
            for (int i = 0; i < SaveManager.cnIds.length; i++) {
                if (SaveManager.cnIds[i] == roleId) {
                    return SaveManager.cnNames[i];
                }
            }
            return name;
        }
        short index = GameData.indexOfShort(roleIds, roleId);
        name = roleNames[index];
        return name;
    }

    /**
     * mirror 1 flips the animation; repeat is how many full plays before removal and a script
     * advance.
     */
    public static void addEffect(String path, int x, int y, byte mirror, byte repeat) {
        Animator anim;
        (anim = GraphicsUtil.loadAnimation(null, path, -1, true)).setPosition(x, y);
        if (mirror == 1) {
            anim.flipped = true;
        }
        effectRepeats = Utils.append(effectRepeats, repeat);
        effectAnims = GraphicsUtil.appendAnimation(effectAnims, anim);
    }

    /**
     * The position is set once, at the fighter's posX and bottom Y; it does not follow the fighter
     * afterwards.
     */
    public static void addEmotion(Fighter fighter, int emotionId) {
        short index = GameData.indexOfShort(GameData.emotionIds, emotionId);
        Animator anim;
        (anim = GraphicsUtil.loadAnimation(null, new StringBuffer("/emotion/").append(GameData.emotionFiles[index]).toString(), 1, true))
                .setPosition(fighter.posX, fighter.getBottomY());
        emotionAnims = GraphicsUtil.appendAnimation(emotionAnims, anim);
    }

    /**
     * Respawns the player, clears the death sequence and returns to state 3.
     */
    public static void resumeAfterDeath() {
        SaveManager.profile.respawn();
        GameCanvas.instance.gameScreen.sceneScreen.resetDeath();
        GameCanvas.instance.gameScreen.state = 3;
    }

    /**
     * Adds randomInRange(1, 3) splashes, each with a random animation and a random screen
     * position.
     */
    public static void addScreenBlood() {
        byte count = (byte) GraphicsUtil.randomInRange(1, 3);
        for (byte b = 0; b < count; b++) {
            Animator anim;
            (anim = GraphicsUtil.loadAnimation(null, "/battle/scrBlood.av", 1, true)).setAnimIndex(GraphicsUtil.randomInRange(0, anim.getAnimCount() - 1));
            anim.setFrameIndex(0);
            anim.setPosition(GraphicsUtil.randomInRange(0, GameCanvas.instance.screenWidth), GraphicsUtil.randomInRange(0, GameCanvas.instance.screenHeight));
            screenBlood = GraphicsUtil.appendAnimation(screenBlood, anim);
        }
    }

    /**
     * Setting step 0 restarts the shake, so a new call replaces any running one.
     */
    public static void startShake(byte mode, byte dir, byte[] table) {
        SceneScreen screen;
        (screen = GameCanvas.instance.gameScreen.sceneScreen).shaking = false;
        screen.shakeMode = mode;
        screen.shakeDir = dir;
        screen.shakeTable = table;
        screen.shakeStep = 0;
        screen.shaking = true;
    }

    /**
     * Clears the shake immediately, including the current offsets.
     */
    public static void stopShake() {
        SceneScreen screen;
        (screen = GameCanvas.instance.gameScreen.sceneScreen).shaking = false;
        screen.shakeMode = 0;
        screen.shakeDir = -1;
        screen.shakeTable = null;
        screen.shakeOffsetY = 0;
        screen.shakeOffsetX = 0;
    }

    /**
     * Writes only pendingPoints[0] and [1]; focus extras are not saved.
     */
    public static void save(DataOutputStream stream) throws IOException {
        for (int i = 0; i < 2; i++) {
            SaveManager.writeShortField(stream, pendingPoints[i], "changeSceneData");
        }
    }

    /**
     * Reads back a two-entry target, so the next loadScene spawns at that scene and point.
     */
    public static void load(DataInputStream stream) throws IOException {
        pendingPoints = new short[2];
        for (byte b = 0; b < 2; b++) {
            pendingPoints[b] = SaveManager.readShortField(stream, "changeSceneData");
        }
    }

    /**
     * Clearing pendingPoints makes the next loadScene use the mode's start point.
     */
    public static void reset() {
        resetFocus(false);
        clearScene();
        pendingPoints = null;
        ScoreManager.stopStats();
    }

    /**
     * Must run before a SceneScreen is constructed; the final call loads the blood animation and
     * discards the result.
     */
    public static void loadImages() {
        imgLeft = GraphicsUtil.loadImage(null, "/sys/wp_left.png", 1);
        imgRight = GraphicsUtil.loadImage(null, "/sys/wp_right.png", 1);
        imgRightM = GraphicsUtil.loadImage(null, "/sys/wp_right_m.png", 1);
        imgBigWeapon = GraphicsUtil.loadImage(null, "/sys/wea_big.png", 1);
        imgSmallWeapon = GraphicsUtil.loadImage(null, "/sys/wea_small.png", 1);
        imgInf = GraphicsUtil.loadImage(null, "/sys/num_inf.png", 1);
        imgReload = GraphicsUtil.loadImage(null, "/sys/reloading.png", 1);
        imgUp = GraphicsUtil.loadImage(null, "/sys/arr_up.png", 1);
        imgDown = GraphicsUtil.loadImage(null, "/sys/arr_down.png", 1);
        imgMenuIcon = GraphicsUtil.loadImage(null, "/sys/menuicon.png", 1);
        imgBarBg = GraphicsUtil.loadImage(null, "/sys/barbg.png", 1);
        imgBarHp = GraphicsUtil.loadImage(null, "/sys/barhp.png", 1);
        imgBarHpBg = GraphicsUtil.loadImage(null, "/sys/barhpbg.png", 1);
        imgBarPhy = GraphicsUtil.loadImage(null, "/sys/barphy.png", 1);
        imgBut1 = GraphicsUtil.loadImage(null, "/sys/but1.png", 1);
        imgBut3 = GraphicsUtil.loadImage(null, "/sys/but3.png", 1);
        imgBut7 = GraphicsUtil.loadImage(null, "/sys/but7.png", 1);
        imgBut9 = GraphicsUtil.loadImage(null, "/sys/but9.png", 1);
        GraphicsUtil.loadAnimation(null, "/battle/scrBlood.av", 1, true);
    }

    /**
     * Resets all per-scene systems and the world; it reads
     * GameCanvas.instance.gameScreen.sceneScreen, so a screen must exist.
     */
    private static void clearScene() {
        ActionEffects.clear();
        Hud.clear();
        TreasureBox.clearAll();
        Enemy.initEnemies();
        Mechanism.clearAll();
        BattleRole.initList();
        PickupEffect.clear();
        EffectPool.clear();
        Formation.stop();
        HitEffects.clear();
        Shot.clearAll();
        screenBlood = null;
        GraphicsUtil.releaseCacheGroup((byte) 0);
        // A fresh EntityLayer replaces the world before resetWorld runs.
        GameScreen.world = new EntityLayer();
        GameScreen.resetWorld();
        GameCanvas.instance.gameScreen.sceneScreen.resetDeath();
        resetFocus(false);
        // The treasure box system is re-attached to the player after the reset.
        TreasureBox.attachToTarget(SaveManager.profile);
    }
}
