/*
 * Drives navigation between scripted menu screens that are all described by one binary resource,
 * where item indices run through regular menus, then secondary items holding target lists, then
 * tertiary items holding two-way branches. Setting targetItem starts a transition, which update
 * moves through modes 0 (interactive), 1 (leaving), 2 to 4 (loading with a progress bar) and 5
 * (after the switch). advance skips any mode that needs no animation and runs each mode's exit
 * step. In mode 3 the menus of the target's group are parsed from the script a slice per frame,
 * sharing a static image cache. Key and Assets actions go through applyAction, which sets
 * targetItem and keeps a back-history.
 */
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NavigationEngine
{
	/**
	 * Item on screen, -1 before the first one is entered.
	 */
	private int currentItem = -1;
	/**
	 * Item to move to next, -1 for none; any other value in mode 0 makes the next update start a
	 * transition.
	 */
	private int targetItem = -1;
	private MenuView currentNode;
	/**
	 * Target list of the current secondary item; action -2 follows its first entry.
	 */
	private int[] pendingTargets;
	/**
	 * Two action codes of the current tertiary item: index 0 is used when Assets reports the
	 * feature enabled for it, index 1 otherwise.
	 */
	private int[] branchTargets;
	/**
	 * Built menu per regular item, null until mode 3 parses its record or after releaseItem.
	 */
	private MenuView[] itemData;
	/**
	 * Per regular item, flat pairs of soft key code then action code, or null when neither soft
	 * key has an action.
	 */
	private short[][] itemTransitions;
	private byte[] scriptBytes;
	/**
	 * Maps an action code to an item index; -1 means that action moves nowhere.
	 */
	private short[] entryOffsets;
	/**
	 * Target lists per secondary item; branchTable holds the two action codes per tertiary item,
	 * both indexed from the start of their range.
	 */
	private int[][] subEntries;
	private int[][] branchTable;
	private int itemCount;
	private int secondaryStart;
	private int secondaryCount;
	private int tertiaryStart;
	private int tertiaryCount;
	/**
	 * Byte offset in scriptBytes of each item's record.
	 */
	private short[] entryPositions;
	/**
	 * Group code per item, -1 for none; a group's regular items are built together, and visited
	 * marks groups whose screens are loaded.
	 */
	private byte[] stateCodes;
	private boolean forward;
	private boolean needsRefresh;
	/**
	 * Items to return to on back, sized to the total item count.
	 */
	private short[] history;
	private int historyDepth;
	/**
	 * Steps in the current loading phase: cachedCount group commands, then staticCount extra
	 * parts, then one per candidate; the batch phase reuses it for the image queue length.
	 */
	private int pathLength;
	private int loadIndex;
	private int cachedCount;
	private int staticCount;
	/**
	 * Share of the progress bar given to the batch phase; enterItem sets 75.
	 */
	private int progressWeight;
	private boolean batchLoading;
	private short[] candidates;
	/**
	 * Focus index saved per regular item so that going back restores it.
	 */
	private byte[] itemSelections;
	private boolean[] visited;
	private boolean timerStarted;
	private long timerStart;
	/**
	 * Id-to-Image or Animation lookup shared by all menu parsing in one load; update creates it
	 * before the first parse, and it is dropped when a transition lands or a forced reload purges.
	 */
	private static Hashtable imageCache;
	/**
	 * Passed to paintFade and paintSlide; advance sets it when stopping at an animated mode and
	 * adds 2 when a load is pending.
	 */
	private int animState;
	private int animFrame;
	private int animDuration;
	private int mode;
	/**
	 * Item left and item chosen at the start of a transition; when equal and nothing loads,
	 * advance skips every animation.
	 */
	private int prevItem;
	private int selectedItem;
	private Assets world;
	/**
	 * Set by start: the next transition rebuilds every menu and empties the image cache.
	 */
	private boolean forceReload;

	public NavigationEngine(int scriptIndex, Assets assets)
	{
		try
		{
			loadScript(scriptIndex, assets);
		}
		catch (EOFException e)
		{
		}
	}

	public final void update(int delta)
	{
		// Any mode but 0 means a transition is running.
		if (mode != 0)
		{
			GameMidlet.frameSkipped = true;
			if (mode == 3)
			{
				if (loadIndex < pathLength)
				{
					// spread the loading work over frames, about 50 ms per call
					long start = System.currentTimeMillis();
					int elapsed;
					do
					{
						if (batchLoading)
						{
							ImageCache.processQueue();
						}
						else
						{
							int idx;
							// Steps below cachedCount are commands for the target's group code.
							if ((idx = loadIndex) < cachedCount)
							{
								byte gid = stateCodes[targetItem];
								world.runCommand(gid, idx);
							}
							else if ((idx -= cachedCount) < staticCount)
							{
								world.loadPart(targetItem, idx);
							}
							else
							{
								// Each remaining step builds one candidate's menu: header, title
								// image set, two soft keys, then optionCount option records.
								idx -= staticCount;
								int itemIdx = candidates[idx];
								try
								{
									if (imageCache == null)
									{
										imageCache = new Hashtable();
									}
									short dataPos = entryPositions[itemIdx];
									ByteChunk ds = ByteChunk.wrap(scriptBytes, (int)dataPos, scriptBytes.length - dataPos);
									int optionCount = ds.readU8();
									Vector slots = new Vector();
									Image[][] iar = new Image[1][];
									Sprite[] img = new Sprite[1];
									// Header bytes in order: option count, layout type, layout
									// parameter, then style and a two-byte title text id.
									int layoutType = ds.readU8();
									int layoutParam = ds.readU8();
									MenuView item = new MenuView();
									world.attachItem(itemIdx, item, 0);
									world.setItemLayout(itemIdx, item, layoutType, optionCount, layoutParam);
									Assets.setStyle(item, ds.readU8());
									int titleSId = ds.readU16();
									String title = world.getItemText(itemIdx, titleSId, -1);
									readItemImages(ds, 1, iar, img);
									Image bgSprite = iar[0] == null ? null : iar[0][0];
									Sprite bgAnim = img[0];
									int bgIntervalTenths = ds.readU8();
									if (title != null || bgAnim != null || bgSprite != null)
									{
										if (bgAnim != null)
										{
											Assets.setTitleSprite(item, title, bgAnim, bgIntervalTenths);
										}
										else
										{
											Assets.setTitle(item, title, bgSprite, bgIntervalTenths);
										}
									}
									byte firstKey = ds.readByte();
									int scrA = ds.readU8();
									// 255 in the action byte means no mapped action; the key is
									// still passed to setSoftKey.
									if (scrA != 255)
									{
										slots.addElement(new Integer(firstKey));
										slots.addElement(new Integer(scrA));
									}
									Assets.setSoftKey(item, firstKey, 0);
									byte secondKey = ds.readByte();
									int scrB = ds.readU8();
									if (scrB != 255)
									{
										slots.addElement(new Integer(secondKey));
										slots.addElement(new Integer(scrB));
									}
									Assets.setSoftKey(item, secondKey, 1);
									for (int i = 0; i < optionCount; i++)
									{
										int optType;
										int sId;
										String text;
										Image[] opt;
										Sprite sprOpt;
										int opTgtFrame;
										// By type: 0 has text, three image refs and a target; 1
										// has text, four image refs, a count of value texts with
										// that many image refs, and a target; 2 and 3 are skipped
										// by fixed lengths; 4 has text and one image ref and is
										// added as type 1 with no target. Other types read nothing
										// further.
										switch (optType = ds.readU8())
										{
											case 0:
												sId = ds.readU16();
												text = world.getItemText(itemIdx, sId, i);
												readItemImages(ds, 3, iar, img);
												opt = iar[0];
												sprOpt = img[0];
												opTgtFrame = readIndex(ds);
												world.addItem(itemIdx, item, i, optType, text, sprOpt, opt, opTgtFrame);
												break;

											case 1:
												sId = ds.readU16();
												text = world.getItemText(itemIdx, sId, i);
												readItemImages(ds, 4, iar, img);
												opt = iar[0];
												sprOpt = img[0];
												int vCount = ds.readU8();
												String[] arrs = new String[vCount];
												for (int k = 0; k < vCount; k++)
												{
													sId = ds.readU16();
													arrs[k] = world.getItemText(itemIdx, sId, i);
												}
												readItemImages(ds, vCount, iar, img);
												Image[] vImgs = iar[0];
												Sprite vSpr = img[0];
												opTgtFrame = readIndex(ds);
												world.addOptionItem(itemIdx, item, i, text, sprOpt, opt, arrs, vSpr, vImgs, opTgtFrame);
												break;

											case 2:
												ds.skip(27);
												break;

											case 3:
												ds.skip(26);
												break;

											case 4:
												sId = ds.readU16();
												text = world.getItemText(itemIdx, sId, i);
												readItemImages(ds, 1, iar, img);
												opt = iar[0];
												sprOpt = img[0];
												world.addItem(itemIdx, item, i, 1, text, sprOpt, opt, -1);
												break;
										}
									}
									// The same attachItem hook gets phase 0 before and 1 after
									// building; arrival uses 2 and 3.
									world.attachItem(itemIdx, item, 1);
									world.layoutMenu(itemIdx, item);
									item.focusItem(0);
									itemData[itemIdx] = item;
									if (slots.size() > 0)
									{
										short[] pack = new short[slots.size()];
										for (int i = 0; i < slots.size(); i++)
										{
											pack[i] = (short)((Integer)slots.elementAt(i)).intValue();
										}
										itemTransitions[itemIdx] = pack;
									}
								}
								catch (EOFException e)
								{
								}
							}
						}
						// A step counts as done even when its record ran out of data.
						loadIndex++;
						elapsed = (int)(System.currentTimeMillis() - start);
					}
					while (loadIndex < pathLength && elapsed < 50);
					return;
				}
				int queued;
				// When the step phase leaves images queued in ImageCache, a second phase drains
				// that queue, and its length replaces pathLength.
				if (!batchLoading && (queued = ImageCache.getQueueCount()) > 0)
				{
					loadIndex = 0;
					pathLength = queued;
					batchLoading = true;
					return;
				}
				// Once all is loaded, the bar holds at 100 for at least 150 ms before advance
				// moves on.
				long now = System.currentTimeMillis();
				if (!timerStarted)
				{
					timerStarted = true;
					timerStart = now;
				}
				boolean timerDone = false;
				if ((int)(now - timerStart) >= 150)
				{
					timerDone = true;
					timerStarted = false;
				}
				if (timerDone)
				{
					advance();
				}
				return;
			}
			// Modes 1, 2, 4 and 5 run a timed animation and advance when it ends.
			animFrame += delta;
			if (animFrame < animDuration)
			{
				// While fading in, the item runs until it has chosen where to go; then it waits.
				if (mode != 5 || targetItem != -1)
				{
					return;
				}
			}
			else if (animFrame >= animDuration)
			{
				animFrame = animDuration;
				advance();
				return;
			}
		}
		else if (targetItem != -1)
		{
			GameMidlet.frameSkipped = true;
			enterItem();
			return;
		}
		// Reached in mode 0, and in mode 5 until a target is chosen; Assets may yield an action
		// for the current item each frame.
		int action = world.resolveAction(currentItem, delta);
		applyAction(action);
		if (currentNode != null)
		{
			// tick gives null or a pair: [1, action] applies the action, [0, key] looks the key up
			// in the item's transitions.
			int[] key = currentNode.tick(delta);
			itemSelections[currentItem] = (byte)currentNode.getFocusIndex();
			if (key != null)
			{
				if (key[0] == 1)
				{
					applyAction(key[1]);
				}
				else if (key[0] == 0)
				{
					int n = 0;
					short[] transitions;
					if ((transitions = itemTransitions[currentItem]) != null)
					{
						// Every matching pair fires, in record order.
						for (int i = 0; i < transitions.length;)
						{
							short kCode = transitions[i++];
							short actCode = transitions[i++];
							if (kCode == key[1])
							{
								applyAction(actCode);
								n = 1;
							}
						}
					}
					// A key with no mapped transition whose resource value is 2 acts as back.
					if (n == 0 && key[1] != -1 && GameScreen.getResourceInt(key[1]) == 2)
					{
						applyAction(-3);
					}
				}
			}
		}
	}

	/**
	 * Fades in modes 1 and 5 and slides in 2 and 4; modes 0 and 3 draw nothing here.
	 */
	public final void paint(Graphics g)
	{
		if (mode == 5 || mode == 1)
		{
			world.paintFade(animState, prevItem, selectedItem, animFrame, g);
		}
		else
		{
			if (mode == 2 || mode == 4)
			{
				world.paintSlide(animState, prevItem, animFrame, g);
			}
		}
	}

	/**
	 * During modes 2 to 4 only the loading bar is drawn.
	 */
	public final void paintCurrent(Graphics g)
	{
		if (isAnimating())
		{
			world.paintLoadingBar(g, getProgress());
		}
		else
		{
			world.paintScreen(currentItem, g);
			if (currentNode != null)
			{
				world.paintMenu(currentItem, g, currentNode);
			}
		}
	}

	/**
	 * Input is ignored while a target is pending and in modes other than 0 and 5.
	 */
	public final void onPointer(int x, int y)
	{
		if (targetItem != -1 || mode != 0 && mode != 5)
		{
			return;
		}
		if (currentNode != null)
		{
			currentNode.handleKey(x, y);
		}
		if (world != null)
		{
			world.handleCommand(currentItem, x, y);
		}
	}

	/**
	 * With no pending target the current item is re-entered; mid-transition it restarts from mode
	 * 1 at once, while in mode 0 the next update picks targetItem up.
	 */
	public final void start()
	{
		forceReload = true;
		if (targetItem == -1)
		{
			targetItem = currentItem;
		}
		if (mode != 0)
		{
			mode = 1;
			enterItem();
		}
	}

	private boolean isAnimating()
	{
		return mode >= 2 && mode <= 4;
	}

	public final void pause()
	{
		if (!isAnimating())
		{
			if (currentNode != null)
			{
				currentNode.stopScroll();
			}
			world.requestRefresh();
		}
	}

	public final void releaseView()
	{
		world.setSkipNextKey();
	}

	/**
	 * Header: entry offset count, a skipped byte, that many shorts, group count, the three item
	 * counts, then per item a group byte and a record offset, then the start item.
	 */
	private void loadScript(int resId, Assets assets) throws EOFException
	{
		world = assets;
		scriptBytes = GameScreen.loadResource(resId);
		ByteChunk ds = ByteChunk.wrap(scriptBytes, 0, scriptBytes.length);
		int ticker = ds.readU8();
		ds.readU8();
		entryOffsets = new short[ticker];
		int i;
		for (i = 0; i < ticker; i++)
		{
			entryOffsets[i] = ds.readShort();
		}
		visited = new boolean[ds.readU8()];
		// With counts 5, 2 and 3, items 0 to 4 are regular, 5 and 6 secondary, 7 to 9 tertiary,
		// and item 8 uses branchTable[1].
		i = (itemCount = ds.readU8());
		secondaryStart = i;
		i += (secondaryCount = ds.readU8());
		tertiaryStart = i;
		i += (tertiaryCount = ds.readU8());
		int itemCodeCount = itemCount + secondaryCount + tertiaryCount;
		stateCodes = new byte[itemCodeCount];
		for (i = 0; i < itemCodeCount; i++)
		{
			stateCodes[i] = ds.readByte();
		}
		entryPositions = new short[itemCodeCount];
		for (i = 0; i < itemCodeCount; i++)
		{
			entryPositions[i] = ds.readShort();
		}
		// The first update in mode 0 enters this item.
		targetItem = ds.readU8();
		itemData = new MenuView[itemCount];
		itemTransitions = new short[itemCount][];
		subEntries = new int[secondaryCount][];
		branchTable = new int[tertiaryCount][];
		itemSelections = new byte[itemCount];
		int index = itemCount;
		int n;
		short targetPos;
		for (i = 0; i < secondaryCount; i++)
		{
			int tempIndex = index;
			int[] tempTargets = emptyIntArray;
			// secondaryStart equals itemCount, so this index is tempIndex itself.
			targetPos = entryPositions[itemCount + (tempIndex - secondaryStart)];
			ByteChunk ds2 = ByteChunk.wrap(scriptBytes, (int)targetPos, scriptBytes.length - targetPos);
			// Record: a count, then that many target indices, with 255 read as -1.
			if ((n = ds2.readU8()) > 0)
			{
				tempTargets = new int[n];
				for (int j = 0; j < n; j++)
				{
					tempTargets[j] = readIndex(ds2);
				}
			}
			subEntries[tempIndex - secondaryStart] = tempTargets;
			index++;
		}
		for (i = 0; i < tertiaryCount; i++)
		{
			int tempIndex = index;
			targetPos = entryPositions[itemCount + secondaryCount + (tempIndex - tertiaryStart)];
			ByteChunk ds3 = ByteChunk.wrap(scriptBytes, (int)targetPos, scriptBytes.length - targetPos);
			int[] temp = new int[2];
			temp[0] = readIndex(ds3);
			temp[1] = readIndex(ds3);
			branchTable[tempIndex - tertiaryStart] = temp;
			index++;
		}
		history = new short[itemCount + tertiaryCount + secondaryCount];
		historyDepth = 0;
		needsRefresh = false;
	}

	private void setMode(int m)
	{
		animFrame = 0;
		mode = m;
	}

	private boolean hasDelay()
	{
		if (pathLength > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Runs the exit step of each mode from the current one onward until a mode needs time: 3 only
	 * with something to load; otherwise, only if the chosen item differs or something loads, 1
	 * when a real item is left, 2 when also loading, 4 when coming from 3, and 5. Re-entering the
	 * same item with nothing to load runs steps 1, 4 and 5 in one call and ends in mode 0.
	 */
	private void advance()
	{
		int nextMode = mode;
		boolean ok;
		do
		{
			switch (nextMode)
			{
				// Leaving mode 1: releases what the target's group won't need.
				case 1:
					if (currentItem != -1)
					{
						if (forceReload)
						{
							forceReload = false;
							int i = itemCount;
							while (--i >= 0)
							{
								releaseItem(i);
							}
							imageCache = null;
							currentNode = null;
						}
						byte vS = -1;
						byte vE = stateCodes[targetItem];
						if (currentItem != -1)
						{
							vS = stateCodes[currentItem];
						}
						if (vS == -1)
						{
							if (isRegular(currentItem))
							{
								releaseItem(currentItem);
							}
						}
						else if (vS != vE)
						{
							// Moving to an unrelated group unloads every other visited group and
							// its built menus.
							if (!Assets.isSameGroup(vS, vE))
							{
								for (int i = visited.length; --i >= 0;)
								{
									if (visited[i] && i != vE)
									{
										world.unloadScreen(i);
										for (int j = stateCodes.length; --j >= 0;)
										{
											if (stateCodes[j] == i && isRegular(j))
											{
												releaseItem(j);
											}
										}
										visited[i] = false;
									}
								}
							}
						}
						world.unloadIcons(currentItem);
						currentNode = null;
						pendingTargets = null;
						branchTargets = null;
						GameScreen.clearSoftKeys();
					}
					break;

				// The target becomes the current item.
				case 4:
					byte eC = stateCodes[targetItem];
					if (eC != -1)
					{
						visited[eC] = true;
					}
					imageCache = null;
					world.setPaused(false);
					int fromItem = currentItem;
					currentItem = targetItem;
					targetItem = -1;
					int sp = historyDepth;
					// Re-entering an item already in history cuts history back to just below it.
					while (--sp >= 0)
					{
						if (history[sp] == currentItem)
						{
							historyDepth = sp;
							break;
						}
					}
					// Coming back to a group from another, the item it was left from gives its place to
					// this one: a level chosen on the world map ends at the level list.
					if (sp < 0 && eC != -1)
					{
						for (sp = historyDepth - 1; --sp >= 0;)
						{
							if (stateCodes[history[sp]] == eC && stateCodes[history[sp + 1]] != eC)
							{
								historyDepth = sp;
								break;
							}
						}
					}
					int item = currentItem;
					if (isRegular(item))
					{
						currentNode = itemData[item];
						// Forward moves focus the first entry; back restores the saved focus.
						if (forward)
						{
							currentNode.focusItem(0);
						}
						else
						{
							currentNode.focusItem(itemSelections[currentItem] & 255);
						}
						world.attachItem(item, currentNode, 2);
						currentNode.reset();
						world.attachItem(item, currentNode, 3);
						needsRefresh = Assets.hasRefresh(item);
					}
					else
					{
						boolean secondary = item >= secondaryStart;
						if (secondary && item < secondaryStart + secondaryCount)
						{
							pendingTargets = subEntries[item - secondaryStart];
							needsRefresh = Assets.hasRefresh(item);
						}
						else
						{
							loadBranch(item);
						}
					}
					world.showMenu(fromItem, currentItem, currentNode);
					world.resolveAction(currentItem, 0);
					break;

				case 5:
					setMode(0);
					GameMidlet.instance.resetFrameClock();
					return;
			}
			nextMode++;
	        int I = prevItem, E = selectedItem;
			int check = nextMode;
			boolean wantSkip = false;

			if (check == 3)
			{
				wantSkip = hasDelay();
			}
			else
			{
		        if (I != E || hasDelay())
		        {
		            int desired = check;
		            boolean missingResource = false;
		            switch (desired)
		            {
		                case 1:
		                    missingResource = (I != -1);
		                    if (missingResource)
		                    {
		                        animState = 0;
		                    }
		                    break;
		                case 2:
		                    missingResource = (I != -1 && hasDelay());
		                    if (missingResource)
		                    {
		                        animState = 3;
		                    }
		                    break;
		                case 5:
		                    missingResource = true;
		                    animState = 1;
		                    break;
		                case 4:
		                    missingResource = (mode == 3);
		                    if (missingResource)
		                    {
		                        animState = 2;
		                    }
		                    break;
		            }
		            if (missingResource)
		            {
		                if (check == 5)
		                {
		                    animState = 1;
		                }
		                wantSkip = hasDelay();
		                if (wantSkip)
		                {
		                    animState |= 2;
		                }
		                // Each animated stop lasts 400 ms.
		                animDuration = 400;
		                wantSkip = animDuration > 0;
		            }
		        }
			}
			ok = wantSkip;
		}
		while (!ok);

		switch (nextMode)
		{
			case 3:
				// Entering mode 3 pauses the world and restarts the step count.
				world.setPaused(true);
				loadIndex = 0;
				batchLoading = false;
				GameScreen.clearSoftKeys();
				break;
		}
		setMode(nextMode);
	}

	/**
	 * Resolves tertiary items straight away, then works out what must be built before the target
	 * shows and starts the transition through advance.
	 */
	private void enterItem()
	{
		prevItem = currentItem;
		// branch entries are resolved immediately until a real target is reached
		while (true)
		{
			int target = targetItem;
			if (!(target >= secondaryStart + secondaryCount && target < secondaryStart + secondaryCount + tertiaryCount))
			{
				break;
			}
			// currentItem is set to the branch so that isFeatureEnabled and applyAction see it; it
			// is restored below.
			currentItem = targetItem;
			loadBranch(targetItem);
			// A chosen action that leads nowhere leaves targetItem at -1: the engine stays put.
			targetItem = -1;

			if (world.isFeatureEnabled(currentItem))
				applyAction(branchTargets[0]);
			else
				applyAction(branchTargets[1]);
		}
		currentItem = prevItem;
		if (targetItem == -1)
		{
			return;
		}
		selectedItem = targetItem;
		cachedCount = 0;
		byte vE = stateCodes[targetItem];
		byte vS = -1;
		if (!forceReload && currentItem != -1)
		{
			vS = stateCodes[currentItem];
		}
		// With no group or the same group, only the target itself may need building.
		if (vE == -1 || vE == vS)
		{
			if (isRegular(targetItem) && itemData[targetItem] == null)
			{
				candidates = new short[]{(short)targetItem};
			}
			else
			{
				candidates = new short[0];
			}
		}
		else
		{
			if (!Assets.isSameGroup(vE, vS))
			{
				// Group commands run only when Assets treats the two groups as unrelated.
				cachedCount = world.getGroupCount(vE);
			}
			Vector toLoad = new Vector();
			for (int i = 0; i < stateCodes.length; i++)
			{
				// Every regular, available item of the target's group that is unbuilt, or any
				// under forced reload.
				if (stateCodes[i] == vE && isRegular(i) && (itemData[i] == null || forceReload) && Assets.isAvailable(i))
				{
					toLoad.addElement(new Short((short)i));
				}
			}
			int size = toLoad.size();
			candidates = new short[size];
			for (int i = 0; i < size; i++)
			{
				candidates[i] = ((Short)toLoad.elementAt(i)).shortValue();
			}
		}
		staticCount = Assets.getExtraCount(targetItem);
		// For example, 2 group commands, 1 extra part and 4 candidates make 7 steps.
		pathLength = cachedCount + staticCount + candidates.length;
		progressWeight = 75;
		advance();
	}

	private boolean isRegular(int idx)
	{
		if (idx < itemCount)
		{
			return true;
		}
		return false;
	}

	private void loadBranch(int idx)
	{
		branchTargets = branchTable[idx - tertiaryStart];
		needsRefresh = false;
	}

	/**
	 * Reads count pairs of a short image id and a type byte, returning results through the
	 * one-element arrays. Any type 2 or 3 turns the whole set into one Sprite of animations;
	 * otherwise an Image array is filled. imageCache must exist, and ids load once per load pass.
	 */
	private static void readItemImages(ByteChunk ds, int count, Image[][] output, Sprite[] spriteOut) throws EOFException
	{
		output[0] = null;
		spriteOut[0] = null;
		int[] rawIds = new int[count];
		byte[] types = new byte[count];
		boolean hasAni = false;
		boolean hasRaw = false;
		for (int i = 0; i < count; i++)
		{
			rawIds[i] = ds.readShort();
			types[i] = ds.readByte();
			if (types[i] == 2 || types[i] == 3)
			{
				hasAni = true;
			}
			// An id of -1 means no image; the set is skipped when every id is -1.
			if (rawIds[i] != -1)
			{
				hasRaw = true;
			}
		}
		if (!hasRaw)
		{
			return;
		}
		if (hasAni)
		{
			Animation[] anis = new Animation[count];
			for (int i = 0; i < count; i++)
			{
				int aid = rawIds[i];
				Integer key = new Integer(aid);
				Animation anim = (Animation)imageCache.get(key);
				if (anim == null)
				{
					anim = ImageCache.loadAnimation(aid);
					imageCache.put(key, anim);
				}
				anis[i] = anim;
			}
			spriteOut[0] = new Sprite(anis);
		}
		else
		{
			output[0] = new Image[count];
			for (int i = 0; i < count; i++)
			{
				int imgId = rawIds[i];
				Integer key = new Integer(imgId);
				Image img = (Image)imageCache.get(key);
				if (img == null)
				{
					// Types other than 0 and 1 leave a null entry.
					if (types[i] == 0)
					{
						img = GameScreen.loadImage(imgId);
					}
					else if (types[i] == 1)
					{
						img = ImageCache.getImage(imgId);
					}
					if (img != null)
					{
						imageCache.put(key, img);
					}
				}
				output[0][i] = img;
			}
		}
	}

	/**
	 * The byte 255 is read as -1, meaning no index.
	 */
	private static int readIndex(ByteChunk ds) throws EOFException
	{
		int v;
		if ((v = ds.readU8()) == 255)
		{
			return -1;
		}
		return v;
	}

	/**
	 * -1 does nothing, -2 follows the pending list, -3 goes back, and a non-negative code is
	 * looked up in entryOffsets.
	 */
	private void applyAction(int act)
	{
		short prevIdx = -1;
		if (historyDepth > 0)
		{
			prevIdx = history[historyDepth - 1];
		}
		if (act == -1)
		{
			return;
		}
		if (act == -2)
		{
			if (pendingTargets != null && pendingTargets.length > 0)
			{
				applyAction(pendingTargets[0]);
			}
		}
		else if (act == -3)
		{
			if (historyDepth == 0)
			{
				return;
			}
			forward = false;
			targetItem = prevIdx;
			historyDepth--;
		}
		else if (act >= 0)
		{
			short dest;
			if ((dest = entryOffsets[act]) != -1)
			{
				forward = true;
				targetItem = dest;
				if (isRegular(currentItem))
				{
					itemSelections[currentItem] = (byte)currentNode.getFocusIndex();
				}
				// Moving to the item on top of history counts as back: it pops instead of pushing.
				if (prevIdx == dest)
				{
					forward = false;
					historyDepth--;
				}
				else if (needsRefresh)
				{
					history[historyDepth++] = (short)currentItem;
				}
			}
			// Notified for every non-negative action, even one that leads nowhere.
			world.notifyAction(act);
		}
	}

	private static final int[] emptyIntArray = new int[0];

    private void releaseItem(int i)
    {
        if (itemData[i] != null)
        {
            itemData[i].dispose();
            itemData[i] = null;
        }
    }

	/**
	 * Returns -1 outside modes 2 to 4. The step phase fills 0 to 25 and the batch phase 25 to 100:
	 * with pathLength 10 and loadIndex 4, steps give 4*25/10 = 10 and batch gives 25 + 4*75/10 =
	 * 55.
	 */
	public final int getProgress()
	{
        int progress = -1;
		if (mode == 2)
		{
			progress = 0;
		}
		else if (mode == 4)
		{
			progress = 100;
		}
		else if (mode == 3)
		{
			if (timerStarted)
			{
				progress = 100;
			}
			else
			{
				int inc = 100 - progressWeight;
				if (batchLoading)
				{
					progress = inc + loadIndex * progressWeight / pathLength;
				}
				else
				{
					progress = loadIndex * inc / pathLength;
				}
			}
		}
		return progress;
	}
}
