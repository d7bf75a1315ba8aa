/*
 * Loads actor appearance models on a background thread and applies them to the actors during the
 * main update loop. update() runs per frame: it waits while the worker runs, delivers a finished
 * result, counts down cooldown, and then scans NpcSet for the next actor to load. One start() path
 * builds a skinned model from the actor's part ids and cached part data; the other fetches a pet
 * model and its parts by file name. Worker fields are read only after the thread has ended,
 * through the isAlive() check in update() or the join in deliver(). clear() releases whatever was
 * not handed to the actor.
 */
package unnamed;

import java.util.Vector;

public class KisekaeTask
    implements Scene, Runnable
{

    /**
     * An unstarted thread, so isAlive() is false until the first start().
     */
    public KisekaeTask()
    {
        worker = new Thread();
    }

    public void start(Actor actor)
    {
        // Only one load may run at a time; a second start throws "th_active".
        if(worker.isAlive())
            throw new RuntimeException("th_active");
        Thread thread = new Thread(this);
        cacheData = actor.tileData;
        partIds = actor.actionCodes;
        fileNames = null;
        target = actor;
        error = null;
        worker = thread;
        worker.start();
    }

    public void start(Actor actor, String s, String s1, long ids[])
    {
        if(worker.isAlive())
            throw new RuntimeException("th_active");
        Thread thread = new Thread(this);
        // Pet loads always fetch fresh resources, so no cached part data is used.
        cacheData = null;
        // A null id array becomes empty, so the pet then loads only its four base files.
        if(ids == null)
            ids = new long[0];
        partIds = ids;
        fileNames = (new String[] {
            s, s1
        });
        target = actor;
        error = null;
        worker = thread;
        worker.start();
    }

    public void update(GameEngine engine)
    {
        // Nothing is read from the worker fields while the thread is still writing them.
        if(worker.isAlive())
            return;
        if(!isDone())
            deliver();
        else
        if(cooldown > 0)
        {
            // After each delivery, cooldown drops by the frame interval until it reaches 0 before
            // the next scan.
            cooldown -= GameEngine.frameInterval;
        } else
        {
            NpcSet npcset = NpcSet.instance;
            if(npcset == null)
                return;
            // i counts actors that already hold a loaded model and becomes loadedCount; after a
            // break it holds only the actors scanned so far.
            int i = 0;
            for(int j = 0; j < npcset.size(); j++)
            {
                Actor actor = npcset.get(j);
                if(AvatarLoader.instance.usesAnimTrack(actor))
                {
                    if(!AvatarLoader.instance.usesLodModel(actor))
                        i++;
                    // An actor is skipped with no pending timestamps, when out of view, once
                    // loadedCount reaches loadLimit + Actor.defaultWidth, or with no tileData
                    // unless ultra download is on.
                    if(actor.timestamps == null || !actor.inView || loadedCount >= loadLimit + Actor.defaultWidth || !GameEngine.useUltraDownload && actor.tileData == null)
                        continue;
                    System.out.println("KisekaeTask.onExecute()" + actor.displayName);
                    // Ultra download shortens the wait to a quarter, so 3000 gives 750.
                    cooldown = GameEngine.useUltraDownload ? retryDelay / 4 : retryDelay;
                    // start() copies tileData and actionCodes into the task first; clearing them
                    // afterwards stops the same actor being picked again.
                    actor.actionCodes = actor.timestamps;
                    start(actor);
                    actor.tileData = null;
                    actor.timestamps = null;
                    break;
                }
                if(!actor.isAggressive())
                    continue;
                if(actor.model == null)
                {
                    cooldown = retryDelay;
                    // Pet files use the three-digit accuracy value, as prefix "pet/pNNN/pNNN_" and
                    // name "pNNN".
                    start(actor, "pet/p" + GeneralUtil.threeDigits(actor.accuracy) + "/p" + GeneralUtil.threeDigits(actor.accuracy) + "_", "p" + GeneralUtil.threeDigits(actor.accuracy), actor.timestamps);
                    break;
                }
                i++;
            }

            loadedCount = i;
        }
    }

    public boolean isReady()
    {
        // Ready only when nothing is running or waiting to be delivered and the cooldown has run
        // out.
        return cooldown <= 0 && isDone();
    }

    public void clear()
    {
        // Waits for the worker before freeing anything, so nothing is released while the thread
        // still uses it.
        GeneralUtil.joinQuietly(worker);
        if(parts != null)
            RuntimeStats.closeAll(parts);
        if(loader != null)
            loader.onReset();
        if(resultLoader != null)
            resultLoader.release();
        cacheData = null;
        error = null;
        resultLoader = null;
        parts = null;
        loader = null;
        partIds = null;
        target = null;
        fileNames = null;
    }

    public void dispose()
    {
        clear();
    }

    public boolean isDone()
    {
        // False while the worker runs or a result or error awaits deliver().
        return resultLoader == null && loader == null && error == null && !worker.isAlive();
    }

    public void deliver()
    {
        GeneralUtil.joinQuietly(worker);
        // deliver() needs a finished result or error to hand over.
        if(isDone())
            throw new RuntimeException();
        try
        {
            System.out.println("KisekaeTask.move()");
            if(error != null)
            {
                GameLog.printError("kisekae_err", error);
                return;
            }
            // A result for an actor that was hidden is not applied, and the finally block releases
            // it.
            if(!target.wasHidden)
            {
                if(resultLoader != null)
                {
                    target.applyMotionData(resultLoader);
                    target.setState(1);
                } else
                {
                    target.setModel(loader, parts);
                }
                // These are nulled after handing over, so clear() in finally does not release
                // objects the actor now holds.
                loader = null;
                parts = null;
                resultLoader = null;
            }
        }
        finally
        {
            // The finally block runs on every path, so a failed or dropped load still clears the
            // actor's pending timestamps and frees the task.
            target.timestamps = null;
            clear();
        }
    }

    public void run()
    {
        activeCount++;
        // The label lets the pet path leave the try block on success with break load, skipping the
        // skin-model path while still reaching activeCount--.
        load:
        try
        {
            if(fileNames != null)
            {
                String s = fileNames[0];
                Vector vector = new Vector(16);
                // Four base files plus a model and a bitmap for each part, so three parts request
                // ten names.
                vector.addElement(s + "anim.mtra");
                vector.addElement(s + "anim.txt");
                vector.addElement(s + "model.mbac");
                vector.addElement(s + "tex.bmp");
                for(int i = 0; i < partIds.length; i++)
                {
                    vector.addElement(Bits.mbacPath("pet_parts/", partIds[i], 0));
                    vector.addElement(Bits.bmpPath("pet_parts/", partIds[i], 0));
                }

                String as[] = new String[vector.size()];
                vector.copyInto(as);
                CatalogEntry entries[] = GameTuusinUtil.getResourcesByName(as);
                MemoryFileSystem fileSystem = new MemoryFileSystem();
                // wait until every requested resource has arrived
                while(TeikiController.instance != null) 
                {
                    int i = 0;
                    for(int j = 0; j < entries.length; j++)
                        if(entries[j].payload != null)
                            i++;

                    if(i == entries.length)
                    {
                        for(int k = 0; k < entries.length; k++)
                            fileSystem.put(entries[k].name, entries[k].payload);

                        resultLoader = ActorModel.loadWithParts(fileSystem, fileNames[0], fileNames[1], partIds);
                        break load;
                    }
                    GameLog.sleepQuietly(1L);
                }
                throw new RuntimeException();
            }
            // With ultra download, each part's model, bitmap and optional palette come from local
            // storage; any missing file or exception drops the whole cache to null.
            if(GameEngine.useUltraDownload)
                try
                {
                    byte partData[][][] = new byte[partIds.length][3][];
                    for(int l = 0; l < partIds.length; l++)
                    {
                        Bits.slotOf(partIds[l]);
                        Bits.variantOf(partIds[l]);
                        String nameA = Bits.mbacPath("pc/parts/", partIds[l], target.gender);
                        String nameB = Bits.bmpPath("pc/parts/", partIds[l], target.gender);
                        String nameC = Bits.palettePath("pc/parts/", partIds[l], target.gender);
                        byte dataA[] = ResourceStorage.getResource(nameA);
                        byte dataB[] = ResourceStorage.getResource(nameB);
                        byte dataC[] = nameC != null ? ResourceStorage.getResource(nameC) : null;
                        boolean foundA = dataA != null;
                        boolean foundB = dataB != null;
                        // A part with no palette path counts its palette as found.
                        boolean foundC = nameC == null || dataC != null;
                        if(!foundA || !foundB || !foundC)
                        {
                            System.out.println(nameA + ":" + foundA);
                            System.out.println(nameB + ":" + foundB);
                            System.out.println(nameC + ":" + foundC);
                            partData = null;
                            break;
                        }
                        partData[l][0] = dataA;
                        partData[l][1] = dataB;
                        partData[l][2] = dataC;
                    }

                    cacheData = partData;
                    System.out.println("KisekaeTask.onExecute(full_cache_loaded)" + (partData != null));
                }
                catch(Exception exception)
                {
                    System.out.println("KisekaeTask.run()Erroed" + exception);
                    cacheData = null;
                    exception.printStackTrace();
                }
            // The chunk array and binder stay unused until deliver() passes them to
            // target.setModel.
            Chunk chunks[] = new Chunk[partIds.length];
            ParameterBinder binder = AvatarLoader.instance.buildSkinModel(chunks, target, partIds, cacheData);
            binder.addChunks(chunks);
            parts = chunks;
            loader = binder;
        }
        catch(Throwable throwable)
        {
            // Any failure is kept for deliver() to log, so isDone() stays false until then.
            error = throwable;
        }
        activeCount--;
    }

    public static KisekaeTask instance;
    /**
     * Count of workers currently inside run().
     */
    public static int activeCount = 0;
    public static int retryDelay = 3000;
    /**
     * Remaining wait in the same units as GameEngine.frameInterval.
     */
    public int cooldown;
    int loadedCount;
    public static int loadLimit = 0;
    byte cacheData[][][];
    Chunk parts[];
    ParameterBinder loader;
    ActorModel resultLoader;
    Throwable error;
    Actor target;
    long partIds[];
    String fileNames[];
    Thread worker;

}
