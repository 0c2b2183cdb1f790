/*
 * Loads system settings for a list of plants on a worker thread. For each plant it fills a
 * settings map inside a server session, stores non-empty maps in the shared concurrent map, and
 * then hands that whole map to SystemSettingsAndModulesMgr. The latch is counted down in finally,
 * so a thread waiting on it is released whether loading succeeded or failed.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskSystemSetting implements Runnable {

    private Logger logger = LogManager.getLogger(TaskSystemSetting.class);
    private List<Plant> plantList;
    /**
     * Keyed by plant; being a ConcurrentMap, the same instance can take puts from several tasks.
     */
    private ConcurrentMap<Plant, Map<String, SystemSettingMin>> systemSettingsAllPlantsMap;
    private CountDownLatch latch;

    public TaskSystemSetting(List<Plant> plantList,
                             ConcurrentMap<Plant, Map<String, SystemSettingMin>> systemSettingsAllPlantsMap,
                             CountDownLatch latch) {
        this.plantList = plantList;
        this.systemSettingsAllPlantsMap = systemSettingsAllPlantsMap;
        this.latch = latch;
    }

    @Override
    public void run() {
        String threadName = Thread.currentThread().getName();
        this.logger.info("Thread {} started", threadName);
        SystemSettingsAndModulesMgr systemSettingsAndModulesMgr = getSystemSettingAndModulesMgr();
        ServerSessionMgr serverSessionMgr = getServerSessionMgr();
        try {
            // A ServerArchipelException on any plant stops the loop for the remaining plants and
            // skips publishing; it is only logged.
            for (Plant plant : this.plantList) {
                logger.info("Retrieving SystemSettings for plant {}", plant.getCode());
                Map<String, SystemSettingMin> systemSettingMinMapForPlant = new HashMap<>();
                // The session call's result is copied into a fresh HashMap for this plant.
                systemSettingMinMapForPlant.putAll(serverSessionMgr.callInServerSession(
                        sessionObject -> {
                            return (sessionObject).fillSystemSettingMinMapForPlant(plant);
                        }
                ));
                // Plants with no settings get no entry in the shared map.
                if (!systemSettingMinMapForPlant.values().isEmpty()) {
                    this.systemSettingsAllPlantsMap.put(plant, systemSettingMinMapForPlant);
                }
            }
            // The whole shared map is published, including any entries other tasks have put in it.
            systemSettingsAndModulesMgr.setSystemSettingsHT(systemSettingsAllPlantsMap);
            logger.info("Thread {} completed", threadName);
        } catch (ServerArchipelException e) {
            logger.error("", e);
        } finally {
            logger.info("latch.countDown() started");
            this.latch.countDown();
            logger.info("latch.countDown() completed");
        }
    }

    /**
     * Both manager getters look up the bean through Main.getBean on each call.
     */
    public ServerSessionMgr getServerSessionMgr() {
        return Main.getBean(ServerSessionMgr.class);
    }

    public SystemSettingsAndModulesMgr getSystemSettingAndModulesMgr() {
        return Main.getBean(SystemSettingsAndModulesMgr.class);
    }

    public List<Plant> getPlantList() {
        return this.plantList;
    }
}
