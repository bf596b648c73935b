package com.torneno.applicationpatch.migration;

import com.appian.data.client.AdsUserInputException;
import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.torneno.applicationpatch.generated._Patch;
import com.torneno.applicationpatch.generated._PatchContent;
import com.torneno.common.initialize.DefaultMigrationFlag;
import com.torneno.common.initialize.MigrationFlag;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.deploymentpackages.persistence.service.PackageMigrationService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.personalization.User;
import com.torneno.suiteapi.personalization.UserService;
import com.torneno.util.BundleUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Migration to convert all ADS Patches into relational Packages
 */
public class PatchToPackageMigration {
    /**
     * The migration flag is created under this name.
     */
    public static final String MIGRATION_NAME = "AdsPatchToRdbmsPackage";
    public static final String TEXT_BUNDLE = PatchToPackageMigration.class.getName();
    public static final int BATCH_SIZE = 100;
    /**
     * Paging stops once ADS returns this value as the next cursor.
     */
    public static final String END_CURSOR = "inull";
    /**
     * Only this error code makes querySingleBatch retry with a smaller batch; any other code is
     * rethrown.
     */
    public static final String ADS_MAX_ROWS_ERROR_CODE = "APNX-3-1000-015";

    /**
     * The same value is both checked and set on the flag, so isComplete and migrate must agree on
     * it.
     */
    public static final int PATCH_TO_PACKAGE_MIGRATION = 1;

    private static final Logger LOG = Logger.getLogger(PatchToPackageMigration.class);
    private final DataClient dataClient;
    private final PackageMigrationService packageMigrationService;
    private final MigrationFlag flag;


    public PatchToPackageMigration(DataClient dataClient, PackageMigrationService packageMigrationService) {
        this.dataClient = dataClient;
        this.packageMigrationService = packageMigrationService;
        this.flag = new DefaultMigrationFlag(MIGRATION_NAME);
    }


    @SuppressWarnings("unchecked")
    public void migrate() throws Exception {
        // The flag is only set after every page has been persisted, so a run that throws partway
        // is not marked complete and restarts from the first page.
        if (isComplete()) {
            LOG.info("Patch to package migration has already run. Skipping migration");
            return;
        }

        LOG.info("Starting migration of patches to packages");

        ServiceContext sc = ServiceContextFactory.getAdministratorServiceContext();
        Locale locale = ServiceLocator.getGlobalizationService(sc).getSiteLocaleSettingsClone().getPrimaryLocale();
        ResourceBundle resourceBundle = ResourceBundle.getBundle(TEXT_BUNDLE, locale);
        // Creator names are resolved once, before paging, and reused for every batch.
        Map<String, String> userUuidToPackageNameMapping = getUserUuidToPackageNameMapping(sc, resourceBundle);
        // This map lives across batches, so name collisions within one app are counted over the
        // whole run, even when the app's patches span a page boundary.
        Map<String, Map<String, Integer>> appToDisplayCountMapping = Maps.newHashMap();
        List<Package> packages;

        // query ADS by page
        String cursor = null;
        // The cursor starts as null, so the first query is sent without a cursor.
        while (!END_CURSOR.equals(cursor)) {
            // query batch of Patches from ADS
            Map<String, Object> data = querySingleBatch(cursor, BATCH_SIZE);
            List<Map<String, Object>> patches = (List<Map<String, Object>>) data.get("page");
            Map<String, Object> pagingInfo = (Map<String, Object>) data.get("pageInfo");
            cursor = (String) pagingInfo.get("next");

            // persist packages from patches found in batch
            packages = transformPatchToPackage(resourceBundle, patches, userUuidToPackageNameMapping, appToDisplayCountMapping);
            persistPackages(packages);
        }

        flag.setMigrationOccurred(PATCH_TO_PACKAGE_MIGRATION);
        LOG.info("Finished package migration");
    }

    /**
     * This returns the status of the migration. A failure to read the migration flag is rethrown as an
     * IllegalStateException.
     *
     * @return true if the migration is complete, false otherwise
     */
    public boolean isComplete() {
        try {
            return flag.hasMigrationOccurred(PATCH_TO_PACKAGE_MIGRATION);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to check the Patch-to-Package migration flag", e);
        }
    }

    /**
     * Send a query to ADS for a batch of patches. The initial query size may be too large resulting in an ADS query
     * error. This method will attempt a subsequent query by half the size until a successful query is made. If all
     * attempts fail the exception is thrown.
     *
     * @param cursor the migration cursor, will be null for the initial query
     * @param initialBatchSize the default query batch size
     * @return the data queried
     */
    Map<String, Object> querySingleBatch(String cursor, int initialBatchSize) {
        int batchSize = initialBatchSize;
        // The batch size is halved on each max-rows error, e.g. 100, 50, 25, 12, 6, 3, 1. A
        // further error at size 1 is rethrown. The loop never runs when initialBatchSize is zero
        // or less.
        while (batchSize > 0) {
            try {
                return queryAdsForPatchPage(cursor, batchSize);
            } catch (AdsUserInputException e) {
                if (ADS_MAX_ROWS_ERROR_CODE.equals(e.getCode())) {
                    if (batchSize <= 1) {
                        LOG.error("Migration failed even with a batch size of 1", e);
                        throw e;
                    }
                    batchSize = batchSize / 2;
                } else {
                    LOG.error("Unexpected database error during migration", e);
                    throw e;
                }
            }
        }
        // This should never be thrown, it's an internal logic error that fail migration on an unexpected case
        throw new IllegalStateException("Migration batch query size reached 0 unexpectedly");
    }

    /**
     * Converts a list of user UUIDs from a set of patches into a map of UUID -> package name.
     *
     * @return map of patch user uuid to a package prefill name based on the user's name
     */
    Map<String, String> getUserUuidToPackageNameMapping(ServiceContext sc, ResourceBundle resourceBundle) {
        String[] patchCreators = getPatchCreators();
        UserService userService = ServiceLocator.getUserService(sc);
        User[] users = userService.getUsersByUuid(patchCreators);
        // Sized for one name per creator.
        Map<String, String> userUuidToPackageNameMapping = Maps.newHashMapWithExpectedSize(patchCreators.length);
        for (User user : users) {
            // The packageName text gets the first name as argument 0 and the last name as argument
            // 1.
            String packageName = BundleUtils.getText(resourceBundle, "packageName",
                    new Object[]{user.getFirstName(), user.getLastName()});
            userUuidToPackageNameMapping.put(user.getUuid(), packageName);
        }
        return userUuidToPackageNameMapping;
    }

    /**
     * Returns a list of the user IDs linked to Patches.
     *
     * @return the ownerUuid grouping of Patches
     */
    @SuppressWarnings("unchecked")
    private String[] getPatchCreators() {
        return (String[]) SpringSecurityContextHelper.runAsAdmin(() -> {
            Query query = Query.searchSpace(_Patch._VIEW_REF).group(Query.Groups.of(Query.Group.of("ownerUuid", _Patch.OWNER_UUID)));
            List<Map<String, Object>> data = (List<Map<String, Object>>) dataClient.query(query).get("page");
            return data.stream().map(entity -> entity.get("ownerUuid")).collect(Collectors.toList()).toArray(new String[data.size()]);
        });
    }

    /**
     * Uses Query API to query a page of Patches from ADS.
     *
     * @param cursor cursor used to jump to the next batch of data
     * @param batchSize size of each batch of data
     * @return the batched data
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> queryAdsForPatchPage(String cursor, int batchSize) {
        return (Map<String, Object>) SpringSecurityContextHelper.runAsAdmin(() -> {
            // Sorting by appUuid delivers the patches of one app together and in a stable order,
            // which decides which duplicate gets a suffix.
            Query query = Query.searchSpace(_Patch._VIEW_REF)
                    .addSort(Query.Sort.of(_Patch.APP_UUID, "asc"))
                    .limit(batchSize)
                    .project("ownerUuid", Query.Projection.target(_Patch.OWNER_UUID))
                    .project("appUuid", Query.Projection.target(_Patch.APP_UUID))
                    .project("contents", Query.NestedQuery.target(_Patch.CONTENTS)
                        .project("typeQname", Query.Projection.target(_PatchContent.TYPE_QNAME))
                        .project("objectUuid", Query.Projection.target(_PatchContent.OBJECT_UUID))
                    );
            // A cursor is only set on pages after the first.
            if (cursor != null) {
                query.getOptions().cursor(cursor);
            }
            return dataClient.query(query);
        });
    }

     /**
     * This will transform a list of patches into a list of linked packages and package objects.
     *
     * @param appToDisplayCountMapping mapping of apps to another map that counts package display names within the app
     * @return the list of transformed packages
     */
    @SuppressWarnings("unchecked")
    List<Package> transformPatchToPackage(
            ResourceBundle resourceBundle, List<Map<String, Object>> patches,
            Map<String, String> userUuidToPackageNameMapping,
            Map<String, Map<String, Integer>> appToDisplayCountMapping
    ) {
        List<Package> pkgs = Lists.newArrayList();

        for (Map<String, Object> patchData: patches) {
            List<Map<String, Object>> patchObjects = (List<Map<String, Object>>) patchData.get("contents");
            // A patch with no contents produces no package and leaves the name counts untouched.
            if (patchObjects == null || patchObjects.isEmpty()) {
                continue;
            }

            String appUuid = (String) patchData.get("appUuid");
            String userUuid = (String) patchData.get("ownerUuid");
            // An owner with no entry in the map gives a null initial name.
            String initialPackageName = userUuidToPackageNameMapping.get(userUuid);

            Set<PackageObject> packageObjects = Sets.newHashSet();
            for (Map<String, Object> objectData : patchObjects) {
                PackageObject object = packageMigrationService.packageObjectBuilder()
                        .setObjectType((String) objectData.get("typeQname"))
                        .setObjectUuid((String) objectData.get("objectUuid"))
                        .build();
                packageObjects.add(object);
            }

            // Names are assigned in page order, so the first patch of an app keeps the plain name.
            Package pkg = packageMigrationService.packageBuilder()
                    .setName(getPackageName(resourceBundle, appToDisplayCountMapping, appUuid, initialPackageName))
                    .setCreatedByUserUuid(userUuid)
                    .setAppUuid(appUuid)
                    .setPackageObjects(packageObjects)
                    .build();
            pkgs.add(pkg);
        }
        return pkgs;
    }

    /**
     * Compute the name of the package from an app and map of existing package names. This method will keep the per-app
     * package display count updated for accurate name collision handling.
     *
     * @param appToDisplayCountMapping mapping of apps to another map that counts package display names within the app
     * @return the computed package name based off of the existing package names and duplicate settings
     */
    String getPackageName(ResourceBundle resourceBundle, Map<String, Map<String, Integer>> appToDisplayCountMapping, String appUuid, String initialName) {
        String packageName;
        // Counts are kept per app, so the same name in two different apps never gets a suffix.
        Map<String, Integer> packageNameToCountMapping = appToDisplayCountMapping.get(appUuid);

        // Create an empty map if it does not exists and populate the initial name found
        String initialNameLc = StringUtils.lowerCase(initialName);
        if (packageNameToCountMapping == null) {
            packageNameToCountMapping = Maps.newHashMap();
            packageNameToCountMapping.put(initialNameLc, 1);
            appToDisplayCountMapping.put(appUuid, packageNameToCountMapping);
            // The first name seen in an app is returned unchanged.
            return initialName;

        } else {
            // Name collision handling. If the name has already been taken we will update the count and append the count to the name
            Integer count = packageNameToCountMapping.get(initialNameLc);
            // The app is already known but this name is new to it.
            if (count == null) {
                count = 1;
                packageName = initialName;
            } else {
                count++;
                // The suffix is count - 1. For three patches named "Ann Lee" in one app, the
                // counts go 1, 2, 3 and the names are the plain name, then suffix 1, then suffix
                // 2.
                packageName = BundleUtils.getText(resourceBundle, "packageName.duplicate", new Object[]{initialName, count - 1});
            }
            packageNameToCountMapping.put(initialNameLc, count);
        }
        return packageName;
    }

    /**
     * Sends packages to be persisted to the DB. Will ignore calling to persist if there are no packages to persist
     */
    private void persistPackages(List<Package> packages) {
        // A batch where every patch had no contents skips the create call.
        if (packages.isEmpty()) return;
        SpringSecurityContextHelper.runAsAdmin(() -> packageMigrationService.createAll(packages));
    }


}
