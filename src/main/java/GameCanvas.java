/*
 * Runs a small tile-scrolling game on a MIDP Canvas. A game thread loops over tickSound,
 * updateState and a repaint, waits for paint to finish, and pads each pass to frameDelay. The
 * static int screen picks both the per-tick logic in updateState and the drawing in paint, so
 * moving between menus, loading, play and text pages is done by assigning it. Key events are
 * mapped to slots whose states updateKeys ages once per tick. Levels are read from a resource file
 * over several loading ticks and drawn through a wrap-around tile buffer that is copied to a 128 x
 * 128 view. Progress lives in one 50-byte record, and MIDI clips from another resource are queued
 * and then started by tickSound.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas
    implements Runnable
{

    /**
     * Only fills texts, tables and flags. Images, sounds and records are loaded later by
     * initialize, which run calls on the game thread.
     */
    public GameCanvas(Pop2MIDlet midlet)
    {
        // In every text here '^' breaks a line, and drawPagedText, drawScrollText,
        // drawScrollTextAlt and drawSelectedLine all split on it, so '^^' gives an empty spacing
        // line. The About screen appends the MIDlet-Version property between infoText and
        // creditsText.
        infoText = "^^Info and support:^www.pixelforge.example^support@pixelforge.^example^^^^^Prince of Persia^The Sands of Time^Version ";
          creditsText = "^^Copyright 2004^Pixelforge SA^^^^Credits^^Project Manager^Marc Dubois^^Producer^Li Wen Hao^^^^^Game Design^Li Wen Hao^^^^^^^Programming^Zhao Lei^Hu Jun^Xu Kang Yu^Lin Hai Feng^^^^Sound Design^Luc Moreau^^Artist^Chen Kai^Wu Lan^Zhou Fang^^^^Tester^Sun Tao^Deng Hui^Guo Rui^^^^^Port team:^^Producer^Oscar Lemaire^^Executive Producer^Andrei Popa^^^^Programmer^Radu Ionescu^^QA Manager^Henri Gagnon^^^^^Quality Assurance Lead^Mihai Stan^^Quality Assurance^Vlad Marin";
        controlsText = "Controls^^^2: Jump, Climb Up^8: Climb Down^4: Move Left^6: Move Right^^^^Right Soft Key:^Select In Menu^Pause In Game^^5: Select In Menu^Attack In Game";
        storyText = "Many moons ago,^in the ancient^kingdom of^Persia, King^Shahraman and his^young son, the^Prince, were at^the war with^The Maharajah of^India. They were^helped by a Vizier^who betrayed the^Maharajah and^allowed the^Persian army to^sack the palace.^When the palace^was plundered,^the Vizier asked^the Prince to^steal a magic^Dagger which was^locked up in the^Maharajah's^vaults, under^heavy guard.^Little did the^prince know,^however, that the^Vizier had his^greedy eye on^quite another^prize: the Sands^of Time!";
        endingText = "And so it was that^the Prince's Dagger^struck home^and the Vizier^breathed his last.^The Sands of Time^came back to bless^the people of India.^ And long may^those good souls^continue to live^in peace and felicity,^for our hero^- the Prince -^dwells on, forever^in their hearts!";
        // Indexed by score / 100, capped at 4: a score of 250 picks index 2, and any score of 400
        // or more picks the last entry. rankColors holds the text colour for the same index, so
        // both arrays need the same length.
        rankNames = (new String[] {
            "Qualified", "Skilled", "Expert", "Master", "Grandmaster"
        });
        rankColors = (new int[] {
            254, 65278, 0xfefe00, 0xfe7e7e, 0xfe0000
        });
        confirmPending = false;
        levelStream = null;
        wasHidden = false;
        // Copy of soundOn that hideNotify takes before muting, so showNotify can put it back.
        savedSoundOn = 1;
        menuCursor = 0;
        this.midlet = midlet;
        // All layouts are built on the small proportional font's fontHeight.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = (short)font.getHeight();
        ready = false;
    }

    /**
     * Startup loading in a fixed order: the board object, then the shared misc image
     * (loadLevelImage with true stops after it), the sound clips, and the saved record, with
     * System.gc calls between the heavy loads. It ends on screen 15, the intro animation.
     */
    void initialize()
    {
        level = new Board();
        clearKeys();
        loadLevelImage(true);

        loadSounds();

        System.gc();

        loadRecords();
        System.gc();
        // -1 matches no level index; loadLevelStep sets loadedLevel once a level's data has been
        // read, and the result screen reads scores through it.
        loadedLevel = -1;
        soundCooldownStart = 0L;

        screen = 15;

        // Slot 0 gets the logo that screen 14 draws under its text once textAtEnd is set;
        // updateState clears the slot when screen 14 ends. While it is filled, loadStateImages
        // counts it as its state 3.
        loadImage(0, "/ubisoft.png");

        // Pre-selects the main menu entry: New Game (0) with no level cleared, Levels (2) once the
        // eighth level is cleared, otherwise Continue (1).
        if(levelCleared[0] == 0)
        {
            menuSelection = 0;
        } else
        if(levelCleared[7] > 0)
        {
            menuSelection = 2;
        } else
        {
            menuSelection = 1;
        }

    }

    /**
     * Game thread body. Each pass updates sound and state, asks for a repaint, spins until paint
     * reports the frame drawn, then pads the pass to frameDelay. The loop therefore runs at most
     * once every 70 ms, about 14 passes a second.
     */
    public void run()
    {
      
        setFullScreenMode(true);
        intro = new Starfield();
        System.gc();
        initialize();
        // paint draws nothing until this is set, so it never sees the screen before initialize.
        ready = true;

        // running is set to 0 by the quit confirmation, by key code -11 and by shutdown; the loop
        // then ends and the MIDlet is destroyed.
        while(running != 0)
        {
          
            try
            {
                // hideNotify sets paused and showNotify clears it; while it is set the loop only
                // sleeps, so neither state nor sound advances.
                while(paused)
  Thread.sleep(100);

                // For a moment frameTime holds the previous pass's start time. paint runs during
                // the spin below, before frameTime is recomputed, so the menu arrow blink in
                // drawMenuItems reads that value.
                frameTime = now;
                now = System.currentTimeMillis();
                tickSound();
                updateState();
                // Cleared before repaint and set to 1 at the end of paint, so the spin below waits
                // for the paint requested here.
                frameDone = 0;
                repaint();

                for(; frameDone == 0; Thread.yield());
                frameTime = System.currentTimeMillis() - now;

                // Waits out the rest of frameDelay: a pass whose work took 30 ms yields for about
                // 40 ms more, and a pass longer than 70 ms continues at once.
                for(; frameTime < frameDelay; frameTime = System.currentTimeMillis() - now)
                    Thread.yield();
            }
            catch(Exception ex)
            {
                // An exception from one pass is printed and the loop goes on with the next pass.
                System.out.println("in run: " + ex);
            }
        }
        midlet.notifyDestroyed();
        midlet.destroyApp(true);
    }


    /**
     * Enters the pause menu only from play (screen 0). The subtraction turns timeElapsed from the
     * level's start timestamp into milliseconds played, and resuming reverses it. Example: started
     * at 10000 and paused at 25000 gives 15000; resumed at 40000, the start becomes 25000, so the
     * 15 s already played still count.
     */
    void openPauseMenu()
    {
        Player2.blinking = false;
        clearKeys();

        if(screen == 0)
        {
            pauseSelection = 0;
            screen = 3;
            timeElapsed = now - timeElapsed;
            clearKeys();
        }
       
    }

    /**
     * Saves progress, waits two seconds in a busy loop, stops the run loop, and drops the images
     * and the board. The players below soundCount - 1 are deallocated one by one, and finalPlayer
     * only when hasFinalSound is set; the final slot is cleared either way.
     */
    void shutdown()
    {
        saveRecords();


        long tm = System.currentTimeMillis();
        while(System.currentTimeMillis() - tm < 2000);

        running = 0;
        for(int i = 0; i < 4; i++)
        {


            images[i] = null;
        }

        level = null;


        for(int i = 0; i < soundCount - 1; i++)
        {
            Player p = midiPlayers[i];
            p.deallocate();
            midiPlayers[i] = null;
        }
        if(hasFinalSound)
        {
            Player f = finalPlayer[0];
            f.deallocate();
        }
        finalPlayer[0] = null;

        System.gc();
    }

    /**
     * On success it marks the level cleared, turns timeElapsed into whole seconds, and scores 500
     * minus the seconds minus 30 per hurt plus the level's bonus, clamped at 0. Example: third
     * level, 120 s, two hurts: 500 - 120 - 60 + 60 = 380, shown as rank index 3. The result is
     * saved at once; a failure goes to screen 13 instead. Either way the level images are
     * released.
     */
    static void finishLevel(boolean cleared)
    {
        if(cleared)
        {
            levelCleared[selectedLevel] = 1;
            timeElapsed = (now - timeElapsed) / 1000L;
            // The short cast keeps the low 16 bits, the two bytes that saveRecords stores per
            // score.
            scores[selectedLevel] = (short)((500L - timeElapsed - (long)(hurt * 30)) + (long)levelBonus[selectedLevel]);
            if(scores[selectedLevel] < 0)
                scores[selectedLevel] = 0;
            playMusic(8, 1);
            saveRecords();
            screen = 5;
        } else
        {
            screen = 13;
        }
        unloadImages(false);
    }

    /**
     * Ages the per-slot key states once per tick, after updateState has read them. States: 1
     * pressed this tick, 2 held, -1 released this tick, 0 up, and 3 for the quick re-press set by
     * keyPressed. An event queued in keyQueue while a slot was at 1 or -1 moves in on the next
     * tick, so a press and a release within one tick are both seen, one tick apart.
     */
    static void updateKeys()
    {
        // Counts ticks since the last press or clearKeys; keyPressed uses it for the quick
        // re-press window and screen 14 for its timeout.
        keyHeldTicks++;
        for(int i = 0; i <= 4; i++)
            if(keyQueue[i] == 0)
            {
                if(keyState[i] == 1)
                    keyState[i] = 2;
                else
                if(keyState[i] == -1)
                    keyState[i] = 0;
            } else
            {
                keyState[i] = keyQueue[i];
                keyQueue[i] = 0;
            }

        // Slots 5 and 6 have no held or released states: they are zeroed every tick, so a press of
        // either acts in one updateState at most.
        keyState[5] = 0;
        keyState[6] = 0;
    }

    /**
     * Per-tick logic chosen by screen. Most cases read the select slot 6 and the back slot 5 and
     * move to another screen; the drawing for each screen happens in paint. Screen 14 relocks
     * input on every tick, and the unlock at the top frees it once the screen changes.
     */
    void updateState()
    {
        if(inputLocked)
            inputLocked = false;
        switch(screen)
        {
        case 0:
            if(messageIndex < 0)
            {
                if(keyState[6] >= 1)
                {
                    openPauseMenu();
                } else
                {
                    level.update();
                }
            }
            break;

        // Quit confirmation. Slot 5 (No) returns to the pause menu when the dialog was opened from
        // there (pauseSelection >= 0), otherwise to the main menu; slot 6 (Yes) saves and ends the
        // run loop.
        case 1:
            if(keyState[5] >= 1)
            {
                screen = pauseSelection >= 0 ? 3 : 2;
                menuDirty = true;
            } else
            if(keyState[6] >= 1)
            {
                saveRecords();
                running = 0;
            }
            break;

        case 2:
            if(keyState[6] >= 1)
            {
                switch(menuSelection)
                {
                // New Game: with saved progress it first asks to reset (screen 7), otherwise it
                // goes straight to the story. The increment leaves Continue selected for when the
                // player comes back to the menu.
                case 0:
                    if(levelCleared[0] > 0)
                    {
                        screen = 7;
                    } else
                    {
                        scrollOffset = 0;
                        screen = 9;
                    }
                    menuSelection++;
                    break;

                // Continue picks the first level not yet cleared. If all eight are cleared,
                // selectedLevel keeps its value; navigation and paint skip this entry in that
                // case.
                case 1:
                    for(int i = 0; i < 8; i++)
                        if(levelCleared[i] == 0)
                        {
                            selectedLevel = i;
                            break;
                        }

                    screen = 4;
                    break;

                case 2:
                    screen = 8;
                    menuCursor = 0;
                    break;

                case 3:
                    // Both toggles flip between 0 and 1; saveRecords stores them in bytes 21 and
                    // 20 of the record.
                    hintsOn = (byte)(1 - hintsOn);
                    break;

                case 4:
                    soundOn = (byte)(1 - soundOn);
                    break;

                case 5:
                    scrollOffset = 0;
                    screen = 11;
                    break;

                case 6:
                    scrollOffset = 0;
                    screen = 12;
                    break;

                case 7:
                    screen = 1;
                    break;
                }
                playMusic(11, 1);
                clearKeys();
            } else
            if(keyState[0] == 1 || keyState[2] == 1)
            {
                playMusic(9, 1);
                // Adding 8 before subtracting keeps the index non-negative, so 0 becomes 7. With
                // the last level cleared, Continue is skipped here when moving up; moving down
                // onto it is corrected to Levels by paint.
                menuSelection = ((menuSelection + 8) - 1) % 8;
                if(menuSelection == 1 && levelCleared[7] > 0)
                    menuSelection = 0;
            } else
            if(keyState[1] == 1 || keyState[3] == 1)
            {
                playMusic(9, 1);
                menuSelection = (menuSelection + 1) % 8;
            }
            break;

        case 3:
            if(keyState[6] >= 1)
            {
                switch(pauseSelection)
                {
                case 0:
                    // Resume: pauseSelection goes back to -1, so a later quit dialog returns to
                    // the main menu. timeElapsed becomes a shifted start timestamp again, as in
                    // openPauseMenu.
                    pauseSelection = -1;
                    screen = 0;
                    Player2.blinking = false;
                    timeElapsed = now - timeElapsed;
                    break;

                case 1:
                    hintsOn = (byte)(1 - hintsOn);
                    break;

                case 2:
                    soundOn = (byte)(1 - soundOn);
                    break;

                case 3:
                    screen = 1;
                    break;

                case 4:
                    // Back to the menu: the level images are released, while the level data stays
                    // until the next load's first step resets it.
                    pauseSelection = -1;
                    unloadImages(false);
                    screen = 2;
                    break;
                }
                playMusic(11, 1);
                clearKeys();
            } else
            if(keyState[0] == 1 || keyState[2] == 1)
            {
                playMusic(9, 1);
                pauseSelection = ((pauseSelection + 5) - 1) % 5;
            } else
            if(keyState[1] == 1 || keyState[3] == 1)
            {
                playMusic(9, 1);
                pauseSelection = (pauseSelection + 1) % 5;
            }
            break;

        // Level loading, one step per tick, with paint drawing stepCounter as the progress bar.
        // Step 1 frees the menu images and the old level, steps 2 to 7 read the level file section
        // by section, 8 to 10 load sprite and tile images, 11 builds the tile buffer, 12 resets
        // the board and 13 starts play.
        case 4:
            switch(++stepCounter)
            {
            case 1:
                unloadImages(false);
                resetLevel();
                loadStateImages(0);
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                loadLevelStep();
                // When loadedLevel differs from selectedLevel after the last read step, loading
                // stops and the main menu is shown with the counter reset.
                if(stepCounter == 7 && loadedLevel != selectedLevel)
                {
                    screen = 2;
                    stepCounter = 0;
                }
                break;

            case 8:
            case 9:
            case 10:
                loadLevelImage(false);
                break;

            case 11:
                loadStateImages(1);
                break;

            case 12:
                level.reset();
                break;

            // Start of play: the message state is cleared, hurts are zeroed, and timeElapsed gets
            // the start timestamp that finishLevel and the pause menu later convert.
            case 13:
                screen = 0;
                Player2.blinking = false;
                stepCounter = 0;
                messageIndex = -1;
                messageLine = -1;
                messageHoldTime = 0L;
                hurt = 0;
                timeElapsed = now;
                clearKeys();
                playMusic(7, 1);
                break;
            }
            break;

        // Level-complete screen. Select loads the next level, or after the eighth shows the ending
        // text from its first page and wraps selectedLevel to 0. The Menu key, which is not
        // offered after the last level, also advances selectedLevel before returning to the main
        // menu.
        case 5:
            if(keyState[6] >= 1)
            {
                if(selectedLevel == 7)
                {
                    selectedLevel = 0;
                    scrollOffset = 0;
                    clearKeys();
                    screen = 10;
                    playMusic(14, 1);
                } else
                {
                    selectedLevel++;
                    screen = 4;
                }
            } else
            if(keyState[5] >= 1 && selectedLevel != 7)
            {
                selectedLevel++;
                screen = 2;
            }
            break;

        case 7:
            if(keyState[6] >= 1)
            {
                scrollOffset = 0;
                screen = 9;
                clearKeys();
            } else
            if(keyState[5] >= 1)
                screen = 2;
            break;

        // Level select: menuCursor cycles through 0 .. clearedLevelNum - 1, and only a cleared
        // level can be started. Example with three cleared levels: up from 0 gives (0 + 3 - 1) % 3
        // = 2.
        case 8:
            int clearedLevelNum = 0;
            for(int i = 0; i < 8; i++)
                if(levelCleared[i] > 0)
                    clearedLevelNum++;

            if(keyState[5] >= 1)
            {
                playMusic(11, 1);
                screen = 2;
            } else
            if(keyState[6] >= 1)
            {
                if(levelCleared[menuCursor] > 0)
                {
                    playMusic(11, 1);
                    screen = 4;
                    selectedLevel = menuCursor;
                }
            } else
            if(keyState[0] == 1 && clearedLevelNum > 0)
            {
                playMusic(9, 1);
                menuCursor = ((menuCursor + clearedLevelNum) - 1) % clearedLevelNum;
            } else
            if(keyState[1] == 1 && clearedLevelNum > 0)
            {
                playMusic(9, 1);
                menuCursor = (menuCursor + 1) % clearedLevelNum;
            }
            break;

        // Story shown before a new game: once drawPagedText has reached the end and a key is
        // pressed, progress is reset and level 1 loads.
        case 9:
            if(textAtEnd && lastKey != -1)
            {
                resetRecords();
                selectedLevel = 0;
                screen = 4;
            }
            break;

        // Ending text: when it is finished, the main menu returns with Levels selected.
        case 10:
            if(textAtEnd && lastKey != -1)
            {
                screen = 2;
                menuSelection = 2;
            }
            break;

        case 11:
        case 12:
            if(textAtEnd && lastKey != -1)
                screen = 2;
            break;

        case 13:
            if(keyState[6] >= 1)
            {
                screen = 4;
            } else
            if(keyState[5] >= 1)
                screen = 2;
            break;
        // Legal text shown after the intro, with keys locked. Every 50 ticks (about 3.5 s at 70 ms
        // a tick) it either leaves for the menu when the text has ended, freeing the logo in slot
        // 0, or sets lastKey so drawPagedText turns the page on the next paint.
        case 14:
            inputLocked = true;
            if(keyHeldTicks > 50)
            {
                keyHeldTicks = 0;
                if(textAtEnd)
                {
                    images[0] = null;
                    screen = 2;
                    playMusic(12, 1);
                } else
                {
                    lastKey = 4;
                }
            }
            break;
        }
        // Key states age only after the screen logic has seen them, so a press that arrived
        // between ticks reads as 1 on this tick and as 2 afterwards.
        updateKeys();
    }

    /**
     * Draws the current screen one pixel in from the top-left, so the 128 x 128 content sits
     * inside the 130 x 130 black frame drawn at the end. graphics is kept in a static field only
     * for the length of the call, so the static draw helpers can use it.
     */
    public void paint(Graphics g)
    {
        if(!ready || g == null)
            return;
        graphics = g;
        graphics.translate(1, 1);
        switch(screen)
        {
        case 0:
            // Player2's blink: blinkShown turns on at the start of each 400 ms period and off
            // after 200 ms, and blinking stops after 5 periods.
            if(Player2.blinking)
            {
                long now2;
                if(Player2.blinkCount >= 5)
                {
                    Player2.blinking = false;
                } else
                if((now2 = System.currentTimeMillis()) - Player2.lastBlinkTime > 400L)
                {
                    Player2.blinkShown = true;
                    Player2.lastBlinkTime = now2;
                    Player2.blinkCount++;
                } else
                if(now2 - Player2.lastBlinkTime > 200L)
                    Player2.blinkShown = false;
            }
            break;

        case 2:
            // With the last level cleared, the Continue entry is not shown; landing on it moves to
            // Levels.
            if(menuSelection == 1 && levelCleared[7] > 0)
                menuSelection = 2;
            drawBackground(2);
            drawMenuItems(75, menuSelection, 0xffe45f);
            break;

        case 1:
        case 3:
            break;

        case 4:
            // stepCounter is 0 only on the first paint of a load, before updateState runs step 1,
            // so the sound stop and the background happen only then.
            if(stepCounter == 0)
            {
                stopSound(false);
                drawBackground(2);
            }
            drawText("Level " + (selectedLevel + 1), -1, 75, 0xfefefe, -1);
            drawText("Loading...", -1, 75 + fontHeight, 0xfefefe, -1);
            drawProgressBar(stepCounter, 12);
            break;

        case 5:
            drawBackground(1);
            drawText("TIME:  " + timeElapsed + "s", -1, 40 - fontHeight, 0xfefefe, -1);
            drawText("HURT:  " + hurt, -1, 40, 0xfefefe, -1);
            drawText("SCORE:  " + scores[loadedLevel], -1, 40 + fontHeight, 0xfefefe, -1);
            // Rank index from the score: 380 / 100 = 3, and anything from 400 up is capped at 4.
            // The rank name is shown during the second half of each second of now, which makes it
            // blink.
            int rank = scores[loadedLevel] / 100;
            if(rank > 4)
                rank = 4;
            if(now % 1000L > 500L)
                drawText(rankNames[rank], -1, 40 + fontHeight * 2, rankColors[rank], -1);
            if(loadedLevel == 7)
                drawSoftKeys(null, "Next");
            else
                drawSoftKeys("Menu", "Next");
            break;

        case 7:
            drawBackground(1);
            drawText("Do you want to", -1, 55 - fontHeight, 0xfefefe, -1);
            drawText("reset data?", -1, 55, 0xfefefe, -1);
            drawSoftKeys("No", "Yes");
            break;

        case 8:
            drawLevelSelect();
            break;

        case 9:
            drawBackground(1);
            drawPagedText(storyText);
            break;

        case 10:
            drawBackground(3);
            drawPagedText(endingText);
            break;

        case 11:
            drawBackground(1);
            drawScrollText(controlsText);
            break;

        case 12:
            drawBackground(1);
            drawScrollTextAlt(infoText + midlet.getAppProperty("MIDlet-Version") + creditsText);
            break;

        case 13:
            drawBackground(1);
            drawText("Level Failed", -1, 55, 0xfefefe, -1);
            drawSoftKeys("Menu", "Again");
            break;

        case 14:
            // This page clears the whole view to black itself instead of using a background image.
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            drawPagedText("\251 2004 Pixelforge.^Based on Prince^of Persia created^by Alan Whitcombe.^All Rights^Reserved.^Pixelforge and^the Pixelforge logo^are trademarks^of Pixelforge^in the US and/or^other countries.^Prince of Persia^The Sands of Time^is a trademark of^Alan Whitcombe^used under license^by Pixelforge.^Available on^PlayStation 2,^PC CD-ROM and^GameBoyAdvance:^www.sands-game.^example");
            if(textAtEnd && images[0] != null)
            {
                graphics.setClip(0, 0, 128, 128);
                // Anchor 33 is HCENTER | BOTTOM, so the logo's bottom centre sits at (64, 126).
                graphics.drawImage(images[0], 64, 126, 33);
            }
            break;

        case 15:
            // The intro runs for 100 painted frames, advanced here and not in updateState. Screen
            // 14 then starts with keyHeldTicks reset, so its 50-tick timer counts from zero.
            if(Starfield.phase < 100)
            {
                Starfield.drawScene(graphics);
                Starfield.phase++;
            } else
            {
                screen = 14;
                keyHeldTicks = 0;
            }
            break;
        }
        // the game view and its pause and quit overlays belong only to these screens
        if(screen == 0 || screen == 1 || screen == 3)
        {
            // Screen 1 opened from the main menu (pauseSelection < 0) has no level behind it and
            // shows the plain background. Opened from the pause menu, the game view stays visible
            // under the dialog.
            if(screen == 1 && pauseSelection < 0)
            {
                drawBackground(1);
            } else
            {
                // The tile view is copied first and the board draws over it; the type 1 icon goes
                // on top in every such frame.
                drawView(Board.cameraX, Board.cameraY);
                level.render();
                if(pendingClear)
                {
                }
                drawSoftKey(1);
                pendingClear = false;
                if(menuDirty)
                {
                }
            }
            if(screen == 1)
            {
                drawText("Do you want to", -1, 55 - fontHeight, 0xfefefe, -1);
                drawText("quit game?", -1, 55, 0xfefefe, -1);
                drawSoftKeys("No", "Yes");
            } else
            {
                boolean skipDrawSoftKey = false;
                if(screen == 0)
                {
                    if(messageIndex >= 0)
                    {
                        // A levelStrings message is shown one line at a time at the bottom. A key
                        // advances it only when no hold time is set, and the message closes once
                        // messageLine passes the last line.
                        boolean lineCompleted = drawSelectedLine(levelStrings[messageIndex], messageLine);
                        skipDrawSoftKey = true;
                        if(lineCompleted)
                        {
                            // Closing a message: a pending confirmation is consumed; otherwise,
                            // closing message 6 plays sound 11.
                            if(confirmPending)
                            {
                                confirmPending = false;
                            } else
                            if(messageIndex == 6)
                                playMusic(11, 1);
                            messageIndex = -1;
                            messageLine = -1;
                        } else
                        if(messageHoldTime == 0x0L && lastKey > -1)
                            messageLine++;
                        else
                        if(now > messageHoldTime)
                            messageHoldTime = 0x0L;
                        // Keys are cleared on every frame that shows a message, so presses made
                        // during it only advance lines and do not carry into play.
                        clearKeys();
                        menuDirty = true;
                    }
                } else
                {
                    drawText("LEVEL " + (selectedLevel + 1), -1, 55 - fontHeight, 0xfefefe, 0);
                    drawText("PAUSE", -1, 57, 0xfefefe, 0);
                    drawMenuItems(75, pauseSelection, 0xfefefe);
                }
                // The corner soft-key icon appears only in play while no message is shown; the
                // pause menu draws its own labels instead.
                if(!skipDrawSoftKey && screen != 3 && screen != 9 && screen != 10)
                    drawSoftKey(0);
            }
        }
        // Undoes the translation, draws the frame and tells run that this frame is finished.
        graphics.translate(-1, -1);
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(0, 0, 129, 129);
        frameDone = 1;
        graphics = null;
    }

    /**
     * Draws one line with its top-left at (x, y); an x of -1 centres it in the 128-pixel width, so
     * a 40-pixel string lands at x = 44. A bgColor of 0 or more first draws the text in that
     * colour shifted one pixel in each of four directions, giving an outline; -1 draws no outline.
     */
    static void drawText(String text, int x, int y, int fontColor, int bgColor)
    {
        if(x == -1)
            x = (128 - font.stringWidth(text)) / 2;
        graphics.setFont(font);
        graphics.setClip(0, 0, 128, 128);
        if(bgColor >= 0)
        {
            graphics.setColor(bgColor);
            graphics.drawString(text, x + 1, y, 20);
            graphics.drawString(text, x - 1, y, 20);
            graphics.drawString(text, x, y + 1, 20);
            graphics.drawString(text, x, y - 1, 20);
        }
        graphics.setColor(fontColor);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Same drawing as drawText, but font and fontHeight are fetched again before and after, so
     * both hold the small proportional font when it returns.
     */
    static void drawTextFont(String text, int x, int y, int fontColor, int bgColor)
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = (short)font.getHeight();
        if(x == -1)
            x = (128 - font.stringWidth(text)) / 2;
        graphics.setFont(font);
        graphics.setClip(0, 0, 128, 128);
        if(bgColor >= 0)
        {
            graphics.setColor(bgColor);
            graphics.drawString(text, x + 1, y, 20);
            graphics.drawString(text, x - 1, y, 20);
            graphics.drawString(text, x, y + 1, 20);
            graphics.drawString(text, x, y - 1, 20);
        }
        graphics.setColor(fontColor);
        graphics.drawString(text, x, y, 20);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = (short)font.getHeight();
    }

    /**
     * Background by state: 0 plain black, 1 the full-screen image in slot 0, 2 that image plus two
     * strips of the menu image in slot 2, 3 the ending image in slot 3. Each call goes through
     * loadStateImages, which frees the other image set first.
     */
    private void drawBackground(int state)
    {
        switch(state)
        {
        case 0:
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            break;

        case 1:
        case 2:
            loadStateImages(3);
            // Anchor 20 is TOP | LEFT.
            graphics.drawImage(images[0], 0, 0, 20);
            if(state == 1)
                return;
            loadStateImages(2);
            // Two clip windows cut the title band and the lower strip out of the menu image, which
            // is drawn at a different offset for each.
            graphics.setClip(0, 20, 128, 31);
            graphics.drawImage(images[2], 0, 10, 20);
            graphics.setClip(31, 113, 65, 10);
            graphics.drawImage(images[2], 31, 113, 20);
            break;

        case 3:
            loadStateImages(4);
            graphics.drawImage(images[3], 0, 0, 20);
            break;
        }
    }

    /**
     * Draws only the selected entry of the main menu (screen 2) or the pause menu, appending On or
     * Off to the hints and sound entries. Arrow pieces from miscImage blink on both sides during
     * the second half of each second. The index is wrapped again, so a value just below 0 still
     * lands inside the list.
     */
    private void drawMenuItems(int y, int selectedIndex, int color)
    {
        String text = "";
        if(screen == 2)
        {
            selectedIndex = (selectedIndex + 8) % 8;
            String s = mainMenuItems[selectedIndex];
            if(selectedIndex == 3)
                s += hintsOn != 0 ? "On" : "Off";
            else
            if(selectedIndex == 4)
                s += soundOn != 0 ? "On" : "Off";
            drawText(s, -1, y, color, -1);
        } else
        {
            selectedIndex = (selectedIndex + 5) % 5;
            String s = pauseMenuItems[selectedIndex];
            if(selectedIndex == 1)
                s += hintsOn != 0 ? "On" : "Off";
            else
            if(selectedIndex == 2)
                s += soundOn != 0 ? "On" : "Off";
            drawText(s, -1, y, color, 0);
        }
        if(frameTime % 1000L > 500L)
        {
            // Each arrow is a 5 x 9 clip window, with the image offset so that the wanted part of
            // miscImage falls inside it.
            graphics.setClip(13, y + 1, 5, 9);
            graphics.drawImage(miscImage, -26, (y + 1) - 69, 20);
            graphics.setClip(109, y + 1, 5, 9);
            graphics.drawImage(miscImage, 66, (y + 1) - 69, 20);
        }
    }

    /**
     * Draws "Level n" for a list position that may be out of range, wrapping it over the number of
     * cleared levels; for an uncleared level the colour value is divided by 2. Example with five
     * cleared levels and position -2: (-2 + 5) % 5 = 3, drawn as Level 4. drawLevelSelect only
     * calls it with at least one cleared level, so the modulus is not zero.
     */
    private void drawLevelLabel(int x, int y, int menuLevel, int fontColor)
    {
        int levelCount = 0;
        for(int i = 0; i < 8; i++)
            if(levelCleared[i] > 0)
                levelCount++;

        menuLevel = (menuLevel + levelCount) % levelCount;
        if(levelCleared[menuLevel] == 0)
            fontColor /= 2;
        drawText("Level " + (menuLevel + 1), -1, y, fontColor, -1);
    }

    /**
     * Soft-key labels on the bottom line: the left one at x = 2, the right one aligned 3 pixels
     * from the edge, both outlined in colour 0. A null label is skipped.
     */
    private static void drawSoftKeys(String leftText, String rightText)
    {
        if(leftText != null)
            drawText(leftText, 2, 128 - fontHeight, 0xfefefe, 0);
        if(rightText != null)
            drawText(rightText, (128 - font.stringWidth(rightText)) - 3, 128 - fontHeight, 0xfefefe, 0);
    }

    /**
     * Small icons cut from miscImage (types 0, 1, 3 and 4) or the centred word Back (type 2;
     * anchor 17 is HCENTER | TOP). The scroll views use type 3 when an earlier page exists and
     * type 4 when a later one does; play shows type 1 at the top left and type 0 at the bottom
     * right.
     */
    private static void drawSoftKey(int keyIconType)
    {
        switch(keyIconType)
        {
        case 0:
            graphics.setClip(118, 122, 9, 5);
            graphics.drawImage(miscImage, 106, 87, 20);
            break;

        case 1:
            graphics.setClip(3, 3, 9, 11);
            graphics.drawImage(miscImage, -25, -3, 20);
            break;

        case 2:
            int height = 128 - fontHeight - 1;
            graphics.setClip(0, 0, 128, 128);
            graphics.drawString("Back", 64, height, 17);
            break;

        case 3:
            graphics.setClip(0, 120, 6, 18);
            graphics.drawImage(miscImage, -38, 49, 20);
            break;

        case 4:
            int x = 123;
            height = (128 - fontHeight) - 1;
            graphics.setClip(x, height + 2, 5, 9);
            graphics.drawImage(miscImage, (x - 39) - 4, (height + 2) - 69, 20);
            graphics.setClip(0, 0, 128, 128);
            break;
        }
    }

    /**
     * A 96 x 5 outline below the loading text, filled in proportion: step 6 of 12 fills 6 * 96 /
     * 12 = 48 pixels.
     */
    private void drawProgressBar(int progress, int total)
    {
        graphics.setClip(16, 75 + fontHeight * 2, 96, 5);
        graphics.setColor(0xffffff);
        graphics.drawRect(16, 75 + fontHeight * 2, 96, 5);
        if(progress > 0)
            graphics.fillRect(16, 75 + fontHeight * 2, progress * 96 / total, 5);
    }

    /**
     * Shows up to nine '^'-separated lines starting at line scrollOffset; earlier lines are walked
     * but placed above y = 5 and not drawn. Each drawn line gets a grey copy one pixel down and
     * right under the coloured text. When the last line has been laid out, textAtEnd is set and
     * the method returns before paging, so the final page stays. Example: scrollOffset 9 with
     * fontHeight 12 starts at y = 5 - 9 * 13 = -112.
     */
    private static void drawPagedText(String body)
    {
        int textIndex = 0;
        int linesPerPage = 9;
        int y = 5 - scrollOffset * (fontHeight + 1);
        textAtEnd = false;
        while(y < 5 + (fontHeight + 1) * linesPerPage)
        {
            int pos = body.indexOf('^', textIndex);
            if(pos == -1)
            {
                pos = body.length();
            }
            String line = body.substring(textIndex, pos);
            if(y >= 5)
            {
                drawText(line, (128 - font.stringWidth(line)) / 2 + 1, y + 1, 0x444444, -1);
                drawText(line, -1, y, 0xffe45f, -1);
            }
            y += fontHeight + 1;
            textIndex = pos + 1;
            // After the last segment pos equals the length, so textIndex becomes length + 1 and
            // the end is detected here.
            if(textIndex > body.length())
            {
                textAtEnd = true;
                return;
            }
        }

        // any key turns to the next page
        if(lastKey != -1)
        {
            scrollOffset += linesPerPage;
            clearKeys();
        }
    }

    /**
     * Two-page scroll view for the controls text: scrollOffset is 0 for the first page and 9 for
     * the second, and out-of-range values are folded back both on entry and after paging. The line
     * loop has no end test: once charPos passes the end of the text, substring throws and the
     * empty catch ends the drawing. Key 69 acts only on page 0 and key 68 only on page 1.
     */
    private void drawScrollText(String scrollText)
    {
        int page = scrollOffset / 9;
          if(page>1)
            {
                page = 0;
                scrollOffset = 0;
            }
            if(page < 0)
            {
                page = 1;
                scrollOffset = 9;
            }
        int charPos = 0;
        int linesPerPage = 9;
        int y = 5 - scrollOffset * (fontHeight + 1);
        textAtEnd = false;
        try
        {
            do
            {
                if(y >= 5 + (fontHeight + 1) * linesPerPage)
                    break;
                int nextPage = scrollText.indexOf('^', charPos);
                if(nextPage == -1)
                    nextPage = scrollText.length();
                String s = scrollText.substring(charPos, nextPage);
                if(y >= 5)
                {
                    drawText(s, (128 - font.stringWidth(s)) / 2 + 1, y + 1, 0x444444, -1);
                    drawText(s, -1, y, 0xffe45f, -1);
                }
                y += fontHeight + 1;
                charPos = nextPage + 1;
            } while(true);
        }
        catch(Exception e)
        {
        }
        if(page == 1)
            drawSoftKey(3);
        if(page == 0)
            drawSoftKey(4);
        drawSoftKey(2);
        if(lastKey == 69)
        {
            if(page == 0)
                scrollOffset += linesPerPage;
            clearKeys();
        }
        if(lastKey == 68)
        {
            if(page == 1)
                scrollOffset -= linesPerPage;
            clearKeys();
        }
        page = scrollOffset / 9;
          if(page > 1)
            {
                page = 0;
                scrollOffset = 0;
            }
            if(page < 0)
            {
                page = 1;
                scrollOffset = 9;
            }
    }

    /**
     * Ten-page variant for the About text, pages 0 to 9 with scrollOffset from 0 to 81. Paging
     * stops at the first and last page instead of wrapping, and the line loop ends through the
     * same substring exception as drawScrollText.
     */
    private void drawScrollTextAlt(String scrollText)
    {
        int page = scrollOffset / 9;
          if(page > 9)
            {
                page = 0;
                scrollOffset = 0;
            }
            if(page < 0)
            {
                page = 9;
                scrollOffset = 81;
            }
        int charPos = 0;
        int linesPerPage = 9;
        int y = 5 - scrollOffset * (fontHeight + 1);
        // some pages are shifted up to line up the credits
        switch(page)
        {
        case 2:
        case 5:
        case 7:
            y -= 7;
            break;

        case 4:
        case 8:
            y -= 5;
            break;
        }
        textAtEnd = false;
        try
        {
            do
            {
                if(y >= 5 + (fontHeight + 1) * linesPerPage)
                    break;
                int nextPage = scrollText.indexOf('^', charPos);
                if(nextPage == -1)
                    nextPage = scrollText.length();
                String s = scrollText.substring(charPos, nextPage);
                if(y >= 5)
                {
                    drawText(s, (128 - font.stringWidth(s)) / 2 + 1, y + 1, 0x444444, -1);
                    drawText(s, -1, y, 0xffe45f, -1);
                }
                y += fontHeight + 1;
                charPos = nextPage + 1;
            } while(true);
        }
        catch(Exception e)
        {
        }
        if(lastKey == 69)
        {
            if(page < 9)
                scrollOffset += linesPerPage;
            clearKeys();
        }
        if(lastKey == 68)
        {
            if(page > 0)
                scrollOffset -= linesPerPage;
            clearKeys();
        }
        if(page > 0)
            drawSoftKey(3);
        if(page < 9)
            drawSoftKey(4);
        drawSoftKey(2);
        page = scrollOffset / 9;
          if(page > 9)
            {
                page = 0;
                scrollOffset = 0;
            }
            if(page < 0)
            {
                page = 9;
                scrollOffset = 81;
            }
    }

    /**
     * Draws line lineIndex of a '^'-separated message at the bottom of the view, outlined, after
     * replacing each '#' and '@' with two other font characters. Returns false when that line
     * exists and was drawn, and true when the message has fewer lines, which paint takes as the
     * end of the message. Example: for "A^B", index 1 draws B and index 2 returns true.
     */
    private static boolean drawSelectedLine(String itemDesc, int lineIndex)
    {
        int startIndex = 0;
        boolean finished = true;
        for(int lineCount = 0; ; lineCount++)
        {
            int nextPage = itemDesc.indexOf('^', startIndex);
            if(nextPage == -1)
                nextPage = itemDesc.length();
            if(lineCount == lineIndex)
            {
                String s = itemDesc.substring(startIndex, nextPage);
                char chars[] = new char[s.length()];
                s.getChars(0, s.length(), chars, 0);
                for(int j = 0; j < s.length(); j++)
                    if(chars[j] == '#')
                        chars[j] = '\362';
                    else
                    if(chars[j] == '@')
                        chars[j] = '\350';

                drawTextFont(new String(chars), -1, (128 - fontHeight) - 1, 0xffffff, 0);
                finished = false;
                return finished;
            }
            startIndex = nextPage + 1;
            if(startIndex > itemDesc.length())
                break;
        }

        return finished;
    }

    /**
     * Keeps one image set in memory at a time. The current set comes from which field is filled,
     * tested in the order levelBuffer (1), slot 2 (2), slot 0 (3), slot 3 (4), else 0; when it
     * already matches the request, nothing happens. Leaving state 1 drops the tile buffer.
     * Requests 0 and 1 drop the menu and text images, and 1 also allocates the tile buffer.
     */
    void loadStateImages(int state)
    {
        int gameState = 0;
        if(levelBuffer != null)
            gameState = 1;
        else
        if(images[2] != null)
            gameState = 2;
        else
        if(images[0] != null)
            gameState = 3;
        else
        if(images[3] != null)
            gameState = 4;
        if(gameState == state)
            return;
        if(gameState == 1)
        {
            levelBuffer = null;
            System.gc();
        }
        switch(state)
        {
        case 0:
        case 1:
            images[2] = null;
            images[0] = null;
            images[3] = null;
            System.gc();
            if(state == 1)
            {
                // The tileset must already be loaded, which loading step 10 does before step 11
                // asks for this state. tilesPerRow lets drawTiles turn a tile id into a row and
                // column. The buffer is the 128-pixel view plus two tiles, rounded down by a mask
                // that gives a multiple only for power-of-two tile sizes: with 8-pixel tiles, 144
                // & ~7 = 144. redrawAll makes the next drawView fill the buffer completely.
                tilesPerRow = tileset.getWidth() / tileWidth;
                bufferWidth = (128 + tileWidth * 2) & ~(tileWidth - 1);
                bufferHeight = (128 + tileHeight * 2) & ~(tileHeight - 1);
                levelBuffer = Image.createImage(bufferWidth, bufferHeight);
                redrawAll = true;
            }
            break;

        // State 2 falls through into state 3, so the menu state also loads the full-screen image
        // in slot 0 that drawBackground draws under the menu strips.
        case 2:
            if(images[2] == null)
                loadImage(2, "/menu.png");


        case 3:
              if(images[0] == null)
            {
                loadImage(0, "/story.png");

                graphics.setClip(0, 0, 128, 128);
            }
            break;
        case 4:
            if(images[3] == null)
            {
                loadImage(3, "/storyend.png");

                graphics.setClip(0, 0, 128, 128);
            }
            break;
        }
    }

    /**
     * Loads a resource image into slot i. On failure the slot keeps its old value, the error is
     * printed and false is returned.
     */
    static boolean loadImage(int i, String name)
    {
        try
        {
            images[i] = Image.createImage(name);
          
            return true;
        }
        catch(Exception e)
        {
            System.out.println("Load Image " + name + " failed: " + e);
            return false;
        }
    }

    /**
     * Reads the single 50-byte record. Layout: bytes 0-9 Player2.powerups, 10-17 the cleared
     * flags, 20 sound, 21 hints, and 30-45 eight scores, each low byte first. A record of any
     * other length resets progress, and so does a store with no record. Errors are printed and not
     * passed on.
     */
    static void loadRecords()
    {

        try
        {
            RecordStore rs = RecordStore.openRecordStore("POP2RECORD", true);
            if(rs.getNumRecords() > 0)
            {
                if(rs.getRecord(1, recordBuffer, 0) != 50)
                    resetRecords();
                else
                {
                    for(int i = 0; i < 10; i++)
                        Player2.powerups[i] = recordBuffer[i];

                    for(int i = 0; i < 8; i++)
                        levelCleared[i] = recordBuffer[i + 10];

                    soundOn = recordBuffer[20];
                    hintsOn = recordBuffer[21];
                    // A score of 380 is stored as 124 then 1, and 124 + (1 << 8) = 380. The low
                    // byte is masked to 0-255 while the high byte keeps its sign, so negative
                    // shorts also come back unchanged.
                    for(int i = 0; i < 8; i++)
                        scores[i] = (short)((recordBuffer[i * 2 + 30] & 0xff) + (recordBuffer[i * 2 + 31] << 8));

                }
            } else
            {
                resetRecords();
            }
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            System.out.println("Load Record Exception: " + e);
        }
    }

    /**
     * Clears power-ups and cleared flags only; scores and the sound and hint settings keep their
     * values.
     */
    static void resetRecords()
    {
        for(int i = 0; i < 10; i++)
            Player2.powerups[i] = 0;

        for(int i = 0; i < 8; i++)
            levelCleared[i] = 0;

    }

    /**
     * Writes the layout that loadRecords reads into record 1, adding the record on the first save.
     * The store is opened without create; loadRecords opens it with create at startup, so it
     * exists by then. Failures are printed and ignored.
     */
    static void saveRecords()
    {

        try
        {
            RecordStore rs = RecordStore.openRecordStore("POP2RECORD", false);
            for(int i = 0; i < 10; i++)
                recordBuffer[i] = Player2.powerups[i];

            for(int i = 0; i < 8; i++)
                recordBuffer[i + 10] = levelCleared[i];

            recordBuffer[20] = soundOn;
            recordBuffer[21] = hintsOn;
            for(int i = 0; i < 8; i++)
            {
                recordBuffer[i * 2 + 30] = (byte)scores[i];
                recordBuffer[i * 2 + 31] = (byte)(scores[i] >> 8);
            }

            if(rs.getNumRecords() > 0)
                rs.setRecord(1, recordBuffer, 0, 50);
            else
                rs.addRecord(recordBuffer, 0, 50);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            System.out.println("Save Record Exception: " + e);
        }
    }

    /**
     * Big-endian 16-bit read; each signed byte is corrected by 256. Example: bytes -1, -1 give
     * 65535.
     */
    static final int readUnsignedShort(byte data[], int start)
    {
        int i = data[start++];
        if(i < 0)
            i += 256;
        i = (i << 8) + data[start];
        if(data[start] < 0)
            i += 256;
        return i;
    }

    /**
     * Big-endian 32-bit read with the same per-byte correction; a top byte of 128 or more gives a
     * negative int. Example: 0, 0, 1, 0xF4 gives 500.
     */
    static final int readInt32(byte data[], int start)
    {
        int i = 0;
        for(int j = 0; j < 4; j++)
        {
            i = (i << 8) + data[start];
            if(data[start] < 0)
                i += 256;
            start++;
        }

        return i;
    }

    /**
     * Little-endian counterpart: the byte at the highest index is the most significant. Example:
     * 0x10, 0x02, 0, 0 gives 0x0210 = 528.
     */
    static int readBytesAsInt(byte data[], int start, int bytes)
    {
        int i = 0;
        for(int j = bytes - 1; j >= 0; j--)
        {
            i = (i << 8) + data[j + start];
            if(data[j + start] < 0)
                i += 256;
        }

        return i;
    }

    /**
     * Reads the level file one section per loading step (2 to 7), keeping the stream open between
     * calls. The file starts with a 2-byte section count and a table of 4-byte end offsets
     * measured from the end of that header. The sections are strings, playfield, scene and
     * animations, in that order. After each one, readOffset must equal headerSize plus that
     * section's end offset, or the step fails and the MIDlet is destroyed.
     */
    void loadLevelStep()
    {
        try
        {
            switch(stepCounter)
            {
            case 2:
                levelStream = new DataInputStream(getClass().getResourceAsStream("/o.bin"));
                sectionCount = levelStream.readUnsignedShort();
                headerData = new byte[sectionCount * 4];
                levelStream.readFully(headerData, 0, sectionCount * 4);
                // headerSize counts the count field and the table: four sections give 2 + 16 = 18
                // bytes, and with strings ending at 300, readOffset must be 318 after step 3.
                headerSize = 2 + sectionCount * 4;
                readOffset += headerSize;
                break;

            case 3:
                // The strings are parsed only on the first load and skipped afterwards;
                // levelStrings keeps them across levels.
                if(levelStrings == null)
                    readOffset += readStrings(levelStream);
                else
                    readOffset += levelStream.skipBytes(readInt32(headerData, 0));
                if(readOffset != headerSize + readInt32(headerData, 0))
                    throw new Exception("error string size");
                break;

            case 4:
                readOffset += readPlayfield(levelStream);
                if(readOffset != headerSize + readInt32(headerData, 4))
                    throw new Exception("error playfield size");
                break;

            case 5:
                readOffset += readScene(levelStream);
                if(readOffset != headerSize + readInt32(headerData, 8))
                    throw new Exception("error scene size");
                break;

            case 6:
                readOffset += readAnimations(levelStream);
                if(readOffset != headerSize + readInt32(headerData, 12))
                    throw new Exception("error animation size");
                break;

            // Loading is done: the stream and header are released and the offsets zeroed, so the
            // next load starts its count from 0.
            case 7:
                loadedLevel = selectedLevel;
                sectionCount = 0;
                readOffset = 0;
                headerSize = 0;
                levelStream.close();
                levelStream = null;
                headerData = null;
                System.gc();
                break;
            }
        }
        catch(Exception e)
        {
            System.out.println("load level data error: " + e.getMessage());
            midlet.notifyDestroyed();
        }
    }

    /**
     * Reads a 2-byte count, skips a table of 4 bytes per string, and reads each string with
     * readUTF. The byte count adds 2 plus each string's length, which matches the stream only
     * while every character is stored in one byte. A failure returns 0, which the size check in
     * loadLevelStep rejects.
     */
    int readStrings(DataInputStream input)
    {
        try
        {
            int bytesRead = 0;
            int numStrings = input.readUnsignedShort();
            input.skipBytes(numStrings * 4);
            bytesRead += 2 + numStrings * 4;
            if(levelStrings == null)
                levelStrings = new String[numStrings];
            for(int i = 0; i < numStrings; i++)
            {
                levelStrings[i] = input.readUTF();
                bytesRead += 2 + levelStrings[i].length();
            }

            return bytesRead;
        }
        catch(Exception ex)
        {
            return 0;
        }
    }

    /**
     * The playfield section holds every level: a 2-byte level count, a table of cumulative 4-byte
     * end offsets, then the level blocks. Only the selected block is read and the rest are
     * skipped. Example: table 400, 900, 1500 and level index 1: skip 400, read a 500-byte block
     * (10 header bytes and 490 tile bytes), then skip 1500 - 900 = 600.
     */
    int readPlayfield(DataInputStream input)
    {
        try
        {
            int bytesRead = 0;
            int numLevels = input.readUnsignedShort();
            byte hdr2[] = new byte[numLevels * 4];
            bytesRead += 2;
            input.readFully(hdr2, 0, numLevels * 4);
            bytesRead += numLevels * 4;
            int levelStart;
            // An out-of-range level falls back to the first; readScene, which runs in the next
            // step, relies on this bound.
            if(selectedLevel >= numLevels || selectedLevel < 0)
                selectedLevel = 0;
            if(selectedLevel > 0)
                levelStart = readInt32(hdr2, (selectedLevel - 1) * 4);
            else
                levelStart = 0;
            int levelSize = readInt32(hdr2, selectedLevel * 4) - levelStart;
            // skipBytes returns the bytes actually skipped, and that number goes into the count
            // loadLevelStep checks.
            bytesRead += input.skipBytes(levelStart);
            int levelEnd = levelSize + levelStart;
            int nItems = readInt32(hdr2, (numLevels - 1) * 4) - levelEnd;
            // Block header: the tileset name's index into levelStrings, the map size in cells and
            // the tile size in pixels. The remainder is tileData, two bytes per map cell in row
            // order.
            tilesetIndex = input.readUnsignedShort();
            mapWidth = input.readUnsignedShort();
            mapHeight = input.readUnsignedShort();
            tileWidth = input.readUnsignedShort();
            tileHeight = input.readUnsignedShort();
            bytesRead += 10;
            levelSize -= 10;
            tileData = new byte[levelSize];
            input.readFully(tileData, 0, levelSize);
            bytesRead += levelSize;
            bytesRead += input.skipBytes(nItems);
            return bytesRead;
        }
        catch(Exception ex)
        {
            return 0;
        }
    }

    /**
     * Scene section with the same cumulative table. The selected slice is handed to
     * level.loadActors, whose returned count enters bytesRead, and the other levels' slices are
     * skipped.
     */
    int readScene(DataInputStream input)
    {
        try
        {
            int bytesRead = 0;
            int numLevelScenes = input.readUnsignedShort();
            byte hdr[] = new byte[numLevelScenes * 4];
            bytesRead += 2;
            input.readFully(hdr, 0, numLevelScenes * 4);
            bytesRead += numLevelScenes * 4;
            int levelStart;
            if(selectedLevel > 0)
                levelStart = readInt32(hdr, (selectedLevel - 1) * 4);
            else
                levelStart = 0;
            int levelSize = readInt32(hdr, selectedLevel * 4) - levelStart;
            bytesRead += input.skipBytes(levelStart);
            int levelEnd = levelSize + levelStart;
            int nItems = readInt32(hdr, (numLevelScenes - 1) * 4) - levelEnd;
            bytesRead += level.loadActors(input, levelSize);
            bytesRead += input.skipBytes(nItems);
            return bytesRead;
        }
        catch(Exception ex)
        {
            return 0;
        }
    }

    int readAnimations(DataInputStream input)
    {
        try
        {
            int numLevelAnims = input.readUnsignedShort();
            int bytesRead = 2;
            // Board.layers is replaced on every load, so layers from the previous level are
            // dropped here.
            Board.layers = new Layer[numLevelAnims];
            for(int i = 0; i < numLevelAnims; i++)
            {
                input.readUnsignedShort(); // the layer's size
                bytesRead += 2;
                Layer anim = new Layer();
                Board.layers[i] = anim;
                bytesRead += anim.load(input);
            }

            return bytesRead;
        }
        catch(Exception ex)
        {
            System.out.println("load Animation" + ex);
            return 0;
        }
    }

    /**
     * Forgets the loaded level, before step 2 reads the new one: loadedLevel becomes -1, the tile
     * data is dropped and the board unloads its level data.
     */
    void resetLevel()
    {
        loadedLevel = -1;
        tileData = null;
        level.unload();
    }

    /**
     * Loads images, each only while its field is null, so images kept from an earlier level are
     * reused. miscImage is checked first, and with prerun set nothing else is loaded. Steps 8, 9
     * and 10 load princeImage, then sandImage and sandmanImage, then the tileset. Exceptions are
     * swallowed, leaving the field null.
     */
    static void loadLevelImage(boolean prerun)
    {
        try
        {
            if(miscImage == null)
            {
                miscImage = Image.createImage("/misc.png");
            }
            if(prerun)
                return;
            switch(stepCounter)
            {
            case 8:
                if(princeImage == null)
                {
                    
                    princeImage = Image.createImage("/prince.png"); 
                }
                break;

            case 9:
                if(sandImage == null)
                {
                    
                    sandImage = Image.createImage("/sand.png");                   
                }
                if(sandmanImage == null)
                {
                    sandmanImage = Image.createImage("/sandman.png");                   
                }
                break;

            case 10:
                if(tileset == null)
                {
                    // The tileset file name is the levelStrings entry at tilesetIndex, which comes
                    // from the playfield header.
                    String imageName = "/" + levelStrings[tilesetIndex];
                    tileset = Image.createImage(imageName);                   
                }
                break;
            }
        }
        catch(Exception ex) { }
    }

    /**
     * Drops the per-level images. tileset goes too, so the next level loads the tileset named in
     * its own header; miscImage goes only when the argument is true.
     */
    static void unloadImages(boolean onlyMisc)
    {
        princeImage = null;
        sandImage = null;
        sandmanImage = null;
        tileset = null;
        if(onlyMisc)
            miscImage = null;
    }

    static void loadSound(int soundIndex)
    {
        try
        {
            // Rewinds the clip's stream so the new player reads it from its first byte. Indices
            // below soundCount - 1 go to midiPlayers with their own volume (5 silent, 6 at 30, 13
            // at 100, the rest at 35); the last index goes to finalPlayer when hasFinalSound is
            // set, else to midiPlayers like the rest. The player it replaces is closed first.
            soundStreams[soundIndex].reset();
            if(soundIndex < soundCount - 1 || !hasFinalSound)
            {
                midiPlayers[soundIndex].close();
                midiPlayers[soundIndex] = Manager.createPlayer(soundStreams[soundIndex], "audio/midi");
                midiPlayers[soundIndex].realize();
                midiPlayers[soundIndex].prefetch();
                if(soundIndex == 5)
                    ((VolumeControl)midiPlayers[soundIndex].getControl("VolumeControl")).setLevel(0);
                else
                if(soundIndex == 6)
                    ((VolumeControl)midiPlayers[soundIndex].getControl("VolumeControl")).setLevel(30);
                else
                if(soundIndex == 13)
                    ((VolumeControl)midiPlayers[soundIndex].getControl("VolumeControl")).setLevel(100);
                else
                    ((VolumeControl)midiPlayers[soundIndex].getControl("VolumeControl")).setLevel(35);
            } else
            {
                if(finalPlayer[0] != null)
                    finalPlayer[0].close();
                finalPlayer[0] = Manager.createPlayer(soundStreams[soundIndex], "audio/midi");
                finalPlayer[0].realize();
                finalPlayer[0].prefetch();
                ((VolumeControl)finalPlayer[0].getControl("VolumeControl")).setLevel(35);
            }
        }
        catch(Exception ex) { }
    }

    /**
     * Reads every clip from sound.bin into memory and prepares a player for each at volume 35. The
     * file starts with a 4-byte little-endian number one larger than the clip count, then a table
     * of that many 4-byte entries; entries 1 onward are the clips' cumulative end offsets, and the
     * clip bytes follow. Example: a header of 16 gives soundCount 15, clips 0 to 14.
     */
    void loadSounds()
    {
        try
        {
            String fileName = "/sound.bin";
            DataInputStream in = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
            byte hdr[] = new byte[4];
            in.readFully(hdr);
            soundCount = readBytesAsInt(hdr, 0, 4);
            soundCount--;
            soundData = new byte[soundCount][];
            soundStreams = new ByteArrayInputStream[soundCount];
            midiPlayers = new Player[soundCount];
            finalPlayer = new Player[1];
            byte hdr2[] = new byte[4 * soundCount + 4];
            in.readFully(hdr2, 0, 4 * soundCount + 4);
            int start_offset = 0;
            for(int i = 0; i < soundCount; i++)
            {
                int stop_offset = readBytesAsInt(hdr2, 4 * i + 4, 4);
                int length = stop_offset - start_offset;
                soundData[i] = new byte[length];
                in.readFully(soundData[i], 0, length);
                // Each clip keeps its own ByteArrayInputStream, so loadSound can reset it and
                // build a new player from the same bytes.
                soundStreams[i] = new ByteArrayInputStream(soundData[i]);
                midiPlayers[i] = Manager.createPlayer(soundStreams[i], "audio/midi");
                midiPlayers[i].realize();
                midiPlayers[i].prefetch();
                ((VolumeControl)midiPlayers[i].getControl("VolumeControl")).setLevel(35);
                start_offset = stop_offset;
            }

            pendingSound = -1;
            in.close();
        }
        catch(Exception ex)
        {
            System.out.println("exceptie soundInit() " + ex);
        }
    }

    /**
     * Queues a clip for tickSound instead of starting it. Nothing happens while sound is off or
     * for an index outside -1 .. soundCount - 1. An index of -1 only clears the queue, and the
     * last index is routed through playFinalSound.
     */
    static void playMusic(int index, int sid)
    {
        if(soundOn == 0)
            return;
        if(index >= -1 && index < (soundCount))
         {
                if(index == soundCount - 1)
                    playFinalSound(sid);
                else{
                    stopSound(true);
                  if(index == -1)
                        return;
                         
                        pendingSound = index;
                }
            }
    }

    /**
     * Replaces any queued clip with clip 14, after the same sound-off check.
     */
    static void playFinalSound(int sid)
    {
        if(soundOn == 0)
            return;
        stopSound(true);
        pendingSound = 14;
    }

    /**
     * Clears the queued clip. With toNew false it also stops the clip last started, if it is still
     * running, and stamps lastSoundTime, which holds back the next start in tickSound for 300 ms.
     */
    static void stopSound(boolean toNew)
    {
        pendingSound = -1;
        if(toNew)
            return;
        try
        {
            if(midiPlayers[playingSound].getState() == Player.STARTED)
                midiPlayers[playingSound].stop();
            lastSoundTime = System.currentTimeMillis();
            pendingSound = -1;
        }
        catch(Exception ex)
        {
            System.out.println("Exceptie in stopSound() " + ex);
        }
    }

    /**
     * Starts the queued clip on the game thread. Clips 2, 7, 8 and 14 wait, by spinning, until no
     * player is in the STARTED state; any other queued clip is dropped while something still
     * plays. Next, a set cooldown drops the clip for 5000 ms. Inside the 300 ms gap after the last
     * stop, the clip stays queued for the next pass; after it, the clip is started, with loadSound
     * first when its index differs from lastPlayedSound.
     */
    static void tickSound()
    {
        if(pendingSound == 2 || pendingSound == 7 || pendingSound == 8 || pendingSound == 14)
        {
            // these sounds wait until no player is started any more
            boolean stillWaiting = true;
            while(stillWaiting)
            {
                stillWaiting = false;
                for(int j = 0; j < soundCount - 1; j++)
                    if(midiPlayers[j].getState() == Player.STARTED)
                        stillWaiting = true;

                if(hasFinalSound && finalPlayer[0].getState() == Player.STARTED)
                    stillWaiting = true;
            }
        }
        else
        {
            boolean stillWaiting = false;
            for(int i = 0; i < soundCount - 1; i++)
            {
                if(midiPlayers[i].getState() == Player.STARTED)
                    stillWaiting = true;
            }
            if(hasFinalSound && finalPlayer[0].getState() == Player.STARTED)
                stillWaiting = true;
            if(stillWaiting)
            {
                pendingSound = -1;
                return;
            }
        }
        if(pendingSound == -1)
            return;
        try
        {
            long curTime = System.currentTimeMillis();
            if(soundCooldownStart != 0L && curTime - soundCooldownStart < 5000L)
            {
                pendingSound = -1;
                return;
            }
            soundCooldownStart = 0L;
            if(curTime - lastSoundTime > 300L)
            {
                if(pendingSound != lastPlayedSound)
                {
                    loadSound(pendingSound);
                }
                midiPlayers[pendingSound].start();
                playingSound = pendingSound;
                pendingSound = -1;
                lastPlayedSound = pendingSound;
            }
        }
        catch(Exception ex)
        {
            System.out.println("Exceptie in ticksound" + ex);
        }
    }

    /**
     * Keeps a tile buffer slightly larger than the view that wraps in both axes, and copies the
     * 128 x 128 window at the camera position to the screen. On a camera move, only the tile
     * columns and rows that entered the view are drawn into the buffer. Example with 8-pixel
     * tiles: viewX 100 gives columns 12 to 29, that is 18 columns or 144 pixels, the buffer's
     * width.
     */
    void drawView(int viewX, int viewY)
    {
        Graphics g = levelBuffer.getGraphics();
        int vX = viewX / tileWidth;
        int rightX = vX + 128 / tileWidth + 1;
        int vY = viewY / tileHeight;
        int bottomY = vY + 128 / tileHeight + 1;
        if(redrawAll)
        {
            redrawAll = false;
            drawTiles(g, vX, vY, rightX, bottomY);
            this.viewX = vX;
            this.viewY = vY;
            viewRight = rightX;
            viewBottom = bottomY;
        } else
        {
            // only the tile columns and rows that came into view are redrawn
            if(this.viewX != vX)
            {
                int rightX1;
                int leftX1;
                // Moving right draws from one past the old right edge to the new one; moving left
                // draws from the new left edge to one before the old left edge.
                if(this.viewX < vX)
                {
                    leftX1 = viewRight + 1;
                    rightX1 = rightX;
                } else
                {
                    leftX1 = vX;
                    rightX1 = this.viewX - 1;
                }
                drawTiles(g, leftX1, vY, rightX1, bottomY);
                this.viewX = vX;
                viewRight = rightX;
            }
            if(this.viewY != vY)
            {
                int bottomY1;
                int topY;
                if(this.viewY < vY)
                {
                    topY = viewBottom + 1;
                    bottomY1 = bottomY;
                } else
                {
                    topY = vY;
                    bottomY1 = this.viewY - 1;
                }
                // New rows are drawn across the full new column range, so a diagonal move also
                // fills the corner shared with the new columns.
                drawTiles(g, vX, topY, rightX, bottomY1);
                this.viewY = vY;
                viewBottom = bottomY;
            }
        }
        // The window's ends are taken modulo the buffer size. When an end wraps below its start,
        // the window straddles the buffer edge and is copied in two or four pieces. Example:
        // bufferWidth 144 and viewX 100 give bufX 100 and bufLimitX 228 % 144 = 84, so 44 columns
        // come from buffer x 100 and the other 84 from buffer x 0, placed at screen x 44.
        int bufX = viewX % bufferWidth;
        int bufY = viewY % bufferHeight;
        int bufLimitX = (viewX + 128) % bufferWidth;
        int bufLimitY = (viewY + 128) % bufferHeight;
        if(bufLimitX > bufX)
        {
            if(bufLimitY > bufY)
                drawBufferRegion(bufX, bufY, 128, 128, 0, 0);
            else
            {
                drawBufferRegion(bufX, bufY, 128, 128 - bufLimitY, 0, 0);
                drawBufferRegion(bufX, 0, 128, bufLimitY, 0, 128 - bufLimitY);
            }
        } else
        if(bufLimitY > bufY)
        {
            drawBufferRegion(bufX, bufY, 128 - bufLimitX, 128, 0, 0);
            drawBufferRegion(0, bufY, bufLimitX, 128, 128 - bufLimitX, 0);
        } else
        {
            drawBufferRegion(bufX, bufY, 128 - bufLimitX, 128 - bufLimitY, 0, 0);
            drawBufferRegion(bufX, 0, 128 - bufLimitX, bufLimitY, 0, 128 - bufLimitY);
            drawBufferRegion(0, bufY, bufLimitX, 128 - bufLimitY, 128 - bufLimitX, 0);
            drawBufferRegion(0, 0, bufLimitX, bufLimitY, 128 - bufLimitX, 128 - bufLimitY);
        }
    }

    /**
     * Draws map cells leftX..rightX by topY..bottomY, inclusive, into the buffer, each at its map
     * position modulo the buffer size. Cells outside the map, or with a first byte of -1, are
     * filled black.
     */
    void drawTiles(Graphics g, int leftX, int topY, int rightX, int bottomY)
    {
        int bufY = (topY * tileHeight) % bufferHeight;
        for(int y = topY; y <= bottomY; y++)
        {
            int bufX = (leftX * tileWidth) % bufferWidth;
            for(int x = leftX; x <= rightX; x++)
            {
                int tilePos = tileOffset(x, y);
                g.setClip(bufX, bufY, tileWidth, tileHeight);
                byte commands;
                if(tilePos >= 0 && (commands = tileData[tilePos]) != -1)
                {
                    // Cell layout: bit 0 of the first byte is the ninth bit of the tile id and the
                    // second byte its low eight bits; bits 1-5 hold the type read by tileType. Bit
                    // 6 selects transform 2 (TRANS_MIRROR), bit 7 transform 1
                    // (TRANS_MIRROR_ROT180), and both together 3 (TRANS_ROT180). Example: 0x41,
                    // 0x05 is tile 261, mirrored; with 16 tiles per row it comes from row 16,
                    // column 5.
                    int tileId = (commands & 1) << 8;
                    tileId += tileData[tilePos + 1] & 0xff;
                    int tileY = tileId / tilesPerRow;
                    int tileX = tileId % tilesPerRow;
                    tileY *= tileHeight;
                    tileX *= tileWidth;
                    int trsf = 0;
                    if((commands & 0x40) != 0)
                        trsf |= 2;
                    if((commands & 0x80) != 0)
                        trsf |= 1;
                    g.drawRegion(tileset, tileX, tileY, tileWidth, tileHeight, trsf, bufX, bufY, 20);
                } else
                {
                    g.setColor(0);
                    g.fillRect(bufX, bufY, tileWidth, tileHeight);
                }
                bufX += tileWidth;
                if(bufX >= bufferWidth)
                    bufX -= bufferWidth;
            }

            bufY += tileHeight;
            if(bufY >= bufferHeight)
                bufY -= bufferHeight;
        }

    }

    /**
     * Byte index of a cell's record in tileData, or -1 outside the map. Example: mapWidth 40 and
     * cell (3, 2) give (2 * 40 + 3) * 2 = 166.
     */
    int tileOffset(int x, int y)
    {
        if(x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
            return -1;
        else
            return (y * mapWidth + x) * 2;
    }

    /**
     * Cell type from bits 1-5 of the first byte, with stored values 2 and 1 remapped to 1 and 3.
     * Positions outside the map report 3, the same as a stored 1.
     */
    static byte tileType(int x, int y)
    {
        byte type = 3;
        if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
        {
            type = (byte)((tileData[(y * mapWidth + x) * 2] & 0x3e) >> 1);
            if(type == 2)
                type = 1;
            else
            if(type == 1)
                type = 3;
        }
        return type;
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted, so buffer point
     * (srcX, srcY) lands on (destX, destY).
     */
    void drawBufferRegion(int srcX, int srcY, int width, int height, int destX, int destY)
    {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(levelBuffer, destX - srcX, destY - srcY, 20);
    }

    /**
     * Resets every slot, every queued event, lastKey and the tick counter, so a press made on one
     * screen does not act on the next.
     */
    static void clearKeys()
    {
        for(int i = 0; i < 7; i++)
        {
            keyState[i] = 0;
            keyQueue[i] = 0;
        }

        lastKey = -1;
        keyHeldTicks = 0;
    }

    /**
     * Maps a raw key code to a slot, then updates keyState or keyQueue. The number keys arrive as
     * their character codes, 50 to 56. Slot 0 comes from the 2 key, slot 1 from 8, slot 2 from 4,
     * slot 3 from 6, and slot 4 from 5 in play. Codes -1 and -4 fill slots 5 and 6, which
     * updateState treats as back and select.
     */
    protected void keyPressed(int i)
    {
        if(inputLocked) {
          
          
            return;
          }
        int keyIndex = -1;
        // In both menus, codes -1 and -4 become -61 and -62, so they step the shown entry back and
        // forward (slots 2 and 3) instead of acting as back and select.
        if(screen == 3 || screen == 2)
        {
            if(i == -1)
                i = -61;
            if(i == -4)
                i = -62;
        }
        if(screen == 11 || screen == 12)
        {
            // 69 and 68 page the scrolling text forward and back
            switch(i)
            {
            case -4:
            case -62:
            case 54:
                keyIndex = 69;
                break;

            case -1:
            case -61:
            case 52:
                keyIndex = 68;
                break;

            // On the text screens, code -26 or the 5 key returns to the menu at once, and any key
            // not listed is ignored.
            case -26:
            case 53:
                screen = 2;
                break;
            default:
                return;
            }
        } else
        {
            switch(i)
            {
            case -1:
                keyIndex = 5;
                break;

            case -4:
                keyIndex = 6;
                break;

            case -11:
                running = 0;
                break;

            case -26:
            case 53:
                // In play the 5 key fills slot 4; on other screens it acts as select in slot 6.
                lastKey = -1;
                if(screen == 0)
                    keyIndex = 4;
                else
                    keyIndex = 6;
                break;

            case 56:
            case -60:
                keyIndex = 1;
                break;

            case 52:
            case -61:
                keyIndex = 2;
                break;

            case 54:
            case -62:
                keyIndex = 3;
                break;

            case 50:
            case -59:
                if(Player2.lastState == 15)
                    Player2.lastJumpTime = System.currentTimeMillis();
                keyIndex = 0;
                break;
            }
        }
        // The paging keys 68 and 69 have no key state; drawScrollText reads them from lastKey.
        if(keyIndex > 6)
            lastKey = (byte)keyIndex;
        else
        if(keyIndex > -1)
        {
            // In play, a second press of the 4 or 6 key within 4 ticks of the previous one, with
            // no other key in between, is reported as state 3 and does not restart the tick count.
            // Example: 4 pressed, released, and pressed again two ticks later yields state 3.
            if(screen == 0 && (lastKey == keyIndex && (lastKey == 2 || lastKey == 3) && keyHeldTicks <= 4))
                keyState[keyIndex] = 3;
            else
            {
                lastKey = (byte)keyIndex;
                keyHeldTicks = 0;
                // A press arriving in the tick its release was recorded (state -1) is queued, so
                // the release is seen first; otherwise the press shows at once.
                if(keyState[keyIndex] == -1)
                {
                    keyQueue[keyIndex] = 1;
                } else
                {
                    keyState[keyIndex] = 1;
                    keyQueue[keyIndex] = 0;
                }
            }
        }
    }

    /**
     * A release sets state -1, except right after a press still at state 1; then the release is
     * queued for the next tick so the press is seen first. Slots 5 and 6 get no release handling,
     * and the 5 key releases slot 4 only in play.
     */
    protected void keyReleased(int i)
    {
        if(inputLocked)
            return;
        int keyIndex = -1;
        switch(i)
        {
        case 56:
        case -60:
            keyIndex = 1;
            break;

        case 52:
        case -61:
            keyIndex = 2;
            break;

        case 54:
        case -62:
            keyIndex = 3;
            break;

        case 50:
        case -59:
            keyIndex = 0;
            break;

        case -26:
        case 53:
            if(screen == 0)
                keyIndex = 4;
            break;
        }
        if(keyIndex > -1)
            if(keyState[keyIndex] == 1)
                keyQueue[keyIndex] = -1;
            else
            {
                keyState[keyIndex] = -1;
                keyQueue[keyIndex] = 0;
            }
    }

    /**
     * Called when the canvas leaves the screen: sound is muted with the old setting kept, play
     * moves to the pause menu, and the run loop is held.
     */
    protected void hideNotify()
    {
        wasHidden = true;
        savedSoundOn = soundOn;
        soundOn = 0;
        stopSound(true);
        openPauseMenu();
        paused = true;
    }

    /**
     * Restores the sound setting only if hideNotify muted it; a game paused by hideNotify stays in
     * the pause menu.
     */
    protected void showNotify()
    {
        if(wasHidden)
        {
            soundOn = savedSoundOn;
            wasHidden = false;
        }
        paused = false;
    }

    /**
     * Draws the level list. Up to four cleared levels are listed with the cursor's row
     * highlighted. With more than four, a window of four labels runs from two above to one below
     * the cursor, with the cursor on the third row, wrapping over the cleared levels. startY
     * depends on how many rows are shown. Example with fontHeight 12 and three levels: startY 70,
     * rows at 46, 58 and 70.
     */
    void drawLevelSelect()
    {
        int clearedLevelNum = 0;
        for(int i = 0; i < 8; i++)
            if(levelCleared[i] > 0)
                clearedLevelNum++;

        int listItemNum = clearedLevelNum > 4 ? 4 : clearedLevelNum;
        int startY = 20;
        switch(listItemNum)
        {
        case 4:
            startY = 64;
            break;

        case 3:
            startY = (128 + fontHeight) / 2;
            break;

        case 2:
            startY = 64 + fontHeight / 2;
            break;

        case 1:
            startY = ((128 + fontHeight) / 2) + fontHeight;
            break;
        }
        int fontColor = 0xfefe;
        if(clearedLevelNum > 4)
        {
            drawBackground(1);
            for(int i = -2; i <= 1; i++)
            {
                if(i == 0)
                    fontColor = 0xfefe00;
                else
                    fontColor = 0xfefe;
                drawLevelLabel(20, startY + fontHeight * i, menuCursor + i, fontColor);
            }

            drawSoftKeys("Menu", "Select");
        } else
        if(clearedLevelNum > 0)
        {
            drawBackground(1);
            for(int i = 0; i < clearedLevelNum; i++)
            {
                if(i == menuCursor)
                    fontColor = 0xfefe00;
                else
                    fontColor = 0xfefe;
                drawLevelLabel(20, startY + fontHeight * (i - 2), i, fontColor);
            }

            drawSoftKeys("Menu", "Select");
        } else
        {
            drawBackground(1);
            drawSoftKeys("Menu", null);
        }
    }

    /**
     * Positions match menuSelection in updateState; entries 3 and 4 get On or Off appended by
     * drawMenuItems.
     */
    final String mainMenuItems[] = {
        "New Game", "Continue", "Levels", "Hints:", "Sound:", "Controls", "About", "Exit"
    };
    /**
     * Positions match pauseSelection in updateState; entries 1 and 2 get On or Off appended.
     */
    final String pauseMenuItems[] = {
        "Resume", "Hints:", "Sound:", "Exit", "Menu"
    };
    final String infoText;
    final String creditsText;
    final String controlsText;
    final String storyText;
    final String endingText;
    final String rankNames[];
    final int rankColors[];
    Pop2MIDlet midlet;
    static Board level;
    static byte running = 1;
    boolean paused = false;
    /**
     * Time of the last stop in stopSound; tickSound starts nothing within 300 ms of it.
     */
    static long lastSoundTime;
    static int playingSound;
    /**
     * Clip index queued for tickSound, or -1 when none is queued.
     */
    static int pendingSound;
    static int soundCount;
    static Player midiPlayers[];
    static Player finalPlayer[];
    /**
     * Per-slot key states: 0 up, 1 pressed this tick, 2 held, -1 released this tick, 3 quick
     * re-press. Slots 0 to 3 come from the 2, 8, 4 and 6 keys, slot 4 from the 5 key in play, and
     * slots 5 and 6 from codes -1 and -4.
     */
    static byte keyState[] = new byte[7];
    /**
     * Events held back one tick because their slot was at 1 or -1; 0 when none is held.
     */
    static byte keyQueue[] = new byte[7];
    /**
     * Last slot pressed, or a paging code (68 or 69); -1 after clearKeys. The text screens treat
     * any value other than -1 as a key press.
     */
    static byte lastKey = -1;
    static int keyHeldTicks;
    /**
     * Set by screen 14 on each tick; keyPressed and keyReleased ignore keys while it is set.
     */
    static boolean inputLocked = false;
    /**
     * Set only during paint and null otherwise, so the static draw helpers work only inside paint.
     */
    static Graphics graphics;
    /**
     * Slot 0 holds a full-screen image (the logo or the story background), slot 2 the menu image
     * and slot 3 the ending image.
     */
    static Image images[] = new Image[4];
    static Image sandImage;
    static Image miscImage;
    static Image princeImage;
    static Image sandmanImage;
    static Font font;
    static short fontHeight;
    /**
     * Wrap-around tile buffer; non-null only while loadStateImages is in state 1.
     */
    Image levelBuffer;
    static Image tileset;
    static byte tileData[];
    static int mapWidth;
    static int mapHeight;
    static int tileWidth = 8;
    static int tileHeight = 8;
    /**
     * Makes the next drawView redraw the whole buffer.
     */
    static boolean redrawAll;
    static int tilesetIndex;
    int tilesPerRow;
    /**
     * Tile column and row of the view's top-left, and its last column and row, as last drawn into
     * levelBuffer.
     */
    int viewX;
    int viewRight;
    int viewY;
    int viewBottom;
    int bufferWidth;
    int bufferHeight;
    static String levelStrings[];
    static boolean pendingClear;
    static boolean menuDirty;
    /**
     * levelStrings index of the message on screen, or -1 when none is shown; while it is set, the
     * board is not updated.
     */
    static int messageIndex;
    static int messageLine;
    /**
     * While non-zero, a key does not advance the message; paint sets it back to 0 once now passes
     * it.
     */
    static long messageHoldTime;
    /**
     * Loading step for screen 4, and 0 between loads.
     */
    static int stepCounter;
    /**
     * Index of the first text line shown by the text screens.
     */
    static int scrollOffset;
    /**
     * Set by the text drawers once the text's last line has been laid out.
     */
    static boolean textAtEnd;
    /**
     * Bonus added to each level's score by finishLevel, by level index.
     */
    static final int levelBonus[] = {
        50, 60, 60, 70, 100, 160, 160, 220
    };
    /**
     * Set to 1 by paint and cleared by run before each repaint.
     */
    byte frameDone;
    static byte levelCleared[] = new byte[8];
    static byte soundOn = 1;
    static byte hintsOn = 1;
    static byte recordBuffer[] = new byte[50];
    static short scores[] = new short[8];
    /**
     * Current screen: 0 play, 1 quit confirmation, 2 main menu, 3 pause menu, 4 loading, 5 level
     * complete, 7 reset confirmation, 8 level select, 9 story, 10 ending, 11 controls, 12 about,
     * 13 level failed, 14 legal text, 15 intro animation.
     */
    static int screen;
    static int selectedLevel;
    static int loadedLevel;
    static int menuSelection;
    /**
     * -1 while no pause menu is open; the quit confirmation uses it to choose where No returns.
     */
    static int pauseSelection = -1;
    static int hurt;
    /**
     * The start timestamp while playing, elapsed milliseconds while paused, and seconds after
     * finishLevel.
     */
    static long timeElapsed;
    /**
     * Minimum length of a run pass, in milliseconds.
     */
    static long frameDelay = 70L;
    static long frameTime;
    /**
     * Start time of the current run pass, in milliseconds.
     */
    static long now;
    /**
     * While non-zero, tickSound starts nothing for 5000 ms after it.
     */
    static long soundCooldownStart;
    static boolean ready;
    Starfield intro;
    boolean confirmPending;
    int sectionCount;
    /**
     * Bytes of the level file consumed so far, checked after each section.
     */
    int readOffset;
    int headerSize;
    byte headerData[];
    DataInputStream levelStream;
    static byte soundData[][];
    static ByteArrayInputStream soundStreams[];
    /**
     * When set, the last clip index uses finalPlayer instead of midiPlayers.
     */
    static boolean hasFinalSound = false;
    static int lastPlayedSound = -1;
    boolean wasHidden;
    byte savedSoundOn;
    /**
     * Cursor in the level list, from 0 to the cleared count minus 1.
     */
    int menuCursor;


}
