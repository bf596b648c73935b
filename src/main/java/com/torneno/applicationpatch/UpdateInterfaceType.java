/*
 * Retypes patch contents in ADS as interfaces when the object service recognizes their objects as
 * interfaces, and deletes repeated entries of the same object within one patch. run pages through
 * the whole _PatchContent view into memory, then feeds each row to a single Migration. Migration
 * keeps per-patch sets of object UUIDs already seen, queues candidates for a batched
 * object-service lookup, and buffers retype writes and deletes. A buffer is flushed when it
 * reaches the batch size, and complete must run after the last row to flush what remains before
 * the counters are read.
 */
package com.torneno.applicationpatch;

import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.torneno.applicationpatch.generated._PatchContent;
import com.torneno.applicationpatch.migration.PatchToPackageMigration;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.AppianObjectServiceFacade;
import com.torneno.services.ServiceContextFactory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Updates the type of patch contents if they are interfaces, but not correctly typed.
 * <p>
 * The goal of this migration is to ensure that interfaces in patches are type 'Interface'.
 */
public final class UpdateInterfaceType {

  private static final Logger LOG = Logger.getLogger(UpdateInterfaceType.class);
  /**
   * Shared limit for the query page size, object-service lookups, retype writes and delete
   * batches; for example, the 100th queued lookup triggers a flush inside doMigration.
   */
  private static final int BATCH_SIZE = 100;

  /**
   * Reads every patch content first, so that the deletes cannot shift a page that is still to come.
   */
  @SuppressWarnings("unchecked")
  public static void run(DataClient client, long branchId) {
    final List<Map<String, Object>> patchContents = new ArrayList<>();
    final Query query = Query.searchSpace(_PatchContent._VIEW_REF)
        .limit(BATCH_SIZE)
        .projectAll(_PatchContent.projection().id().objectUuid().parentPatch().typeQname().build());
    // A null cursor asks for the first page, and each response's pageInfo.next replaces it until
    // the end marker comes back, so an empty view still costs one query.
    String cursor = null;
    while (!PatchToPackageMigration.END_CURSOR.equals(cursor)) {
      // The same Query object is reused for every page, so its cursor option must be reset before
      // each call.
      query.getOptions().cursor(cursor);
      final Map<String, Object> data = client.query(query);
      patchContents.addAll((List<Map<String, Object>>) data.get("page"));
      cursor = (String) ((Map<String, Object>) data.get("pageInfo")).get("next");
    }

    final Migration migration = new Migration(client, branchId);
    // Rows are handled in query order, so when two entries in one patch share an object, the one
    // seen first claims the UUID and the later one is deleted.
    patchContents.forEach(migration::doMigration);
    migration.complete();
    LOG.info(String.format("Retyped %d patch contents as interfaces and deleted %d duplicate patch contents.",
        migration.getNumberOfMigratedPatchContents(), migration.getNumberOfDeletedPatchContents()));
  }

  /**
   * Migration data and helpers to keep the run method small and readable.
   */
  private static final class Migration {
    private int patchContentsMigrated = 0;
    private int patchContentsDeleted = 0;
	/**
	 * Object UUIDs already claimed in each patch, keyed by parent patch id; a later content in the
	 * same patch with a UUID found here is treated as a duplicate, whatever its type.
	 */
	private final Map<Long, Set<String>> interfaceUuidsPerParent = new HashMap<>();
	/**
	 * Retyped copies waiting for the lookup; typedUuids holds the matching UUIDs sent to the
	 * object service, and the two lists are filled and cleared together.
	 */
	private final List<_PatchContent> rulePatchContents = new ArrayList<>();
	private final List<Object> txData = new ArrayList<>();
	private final List<TypedUuid> typedUuids = new ArrayList<>();
	private final List<Long> duplicateIdsToDelete = new ArrayList<>();

    private final AppianScriptContext adminScriptContext;
    private final AppianObjectServiceFacade aos;
    private final DataClient client;
    private final Long branchId;

    Migration(DataClient client, Long branchId){
      this.adminScriptContext = AppianScriptContextBuilder.init()
          .serviceContext(ServiceContextFactory.getAdministratorServiceContext())
          .build();
      this.aos = new AppianObjectServiceFacade(adminScriptContext);
      this.client = client;
      this.branchId = branchId;
    }

    /**
     * Processes one patch content: duplicates of an object within the same patch are queued for deletion,
     * other non-interface contents are queued for an interface check. Full batches are written out.
     * @param patchContentMap
     */
    void doMigration(Map<String, Object> patchContentMap){
      // Values are read by the projection aliases set in run, not by the AttrRef keys that the
      // entity setters use.
      final String typeQName = (String)patchContentMap.get(_PatchContent.TYPE_QNAME_ALIAS);
      final String objectUuid = (String)patchContentMap.get(_PatchContent.OBJECT_UUID_ALIAS);
      final Long parentPatch = (Long)patchContentMap.get(_PatchContent.PARENT_PATCH_ALIAS);
      final Long patchContentId = (Long)patchContentMap.get(_PatchContent.ID_ALIAS);

      // Contents already typed as interface (case-insensitive match) are never rewritten; they
      // only claim their UUID, or are queued for deletion when it is already claimed. Example: if
      // patch 7 lists interface X twice, the first row stays and the second row's id is queued for
      // deletion.
      if (Type.INTERFACE.getQNameAsString().equalsIgnoreCase(typeQName)){
      	if (interfaceUuidsPerParent.containsKey(parentPatch)){
      	  if (interfaceUuidsPerParent.get(parentPatch).contains(objectUuid)){
      	  	duplicateIdsToDelete.add(patchContentId);
		  } else {
      	  	addToOrCreateSet(interfaceUuidsPerParent, parentPatch, objectUuid);
		  }
		} else {
          addToOrCreateSet(interfaceUuidsPerParent, parentPatch, objectUuid);
		}
	  } else {
      	// Any other type follows the same duplicate rule, but a first occurrence is sent for an
      	// interface lookup instead of being kept as it is.
      	if (interfaceUuidsPerParent.containsKey(parentPatch)){
      	  if (interfaceUuidsPerParent.get(parentPatch).contains(objectUuid)){
      	  	duplicateIdsToDelete.add(patchContentId);
		  } else {
			queuePatchContentForAosQuery(patchContentMap, objectUuid, parentPatch);
		  }
		} else {
      	  queuePatchContentForAosQuery(patchContentMap, objectUuid, parentPatch);
		}
	  }

      // Lookup results, not the raw queue, go into txData, so txData can hold fewer than
      // BATCH_SIZE rows after a lookup and keeps accumulating across lookups until it fills.
      if (typedUuids.size() >= BATCH_SIZE) {
      	txData.addAll(askAosForInterfaces());
		rulePatchContents.clear();
		typedUuids.clear();
	  }
      if (txData.size() >= BATCH_SIZE) {
      	client.write(txData, ImmutableMap.of("branchId", branchId));
      	// The migrated count is the number of retyped rows actually written.
      	patchContentsMigrated = patchContentsMigrated + txData.size();
		txData.clear();
	  }
      if (duplicateIdsToDelete.size() >= BATCH_SIZE) {
      	// deleteHelper reads the list size before the clear below, so the count has to be taken
      	// first.
      	patchContentsDeleted = patchContentsDeleted + deleteHelper();
		duplicateIdsToDelete.clear();
	  }
    }

	/**
	 * Must be called by caller after final migration and before getNumberOf*
 	 */
    void complete(){
		// The lookup runs first because its results are appended to txData, which is written next.
		if (typedUuids.size() > 0) {
			txData.addAll(askAosForInterfaces());
		}
		if (txData.size() > 0) {
			client.write(txData, ImmutableMap.of("branchId", branchId));
			patchContentsMigrated = patchContentsMigrated + txData.size();
		}
      if (duplicateIdsToDelete.size() > 0) {
		patchContentsDeleted = patchContentsDeleted + deleteHelper();
	  }
	}
  
	/**
	 * @return number of patch contents that have been migrated so far
	 */
	int getNumberOfMigratedPatchContents() {
	  return patchContentsMigrated;
	}

	/**
	 * @return number of patch contents that have been deleted so far
	 */
	int getNumberOfDeletedPatchContents() {
		return patchContentsDeleted;
	}

    private List<_PatchContent> askAosForInterfaces(){
      // Only the UUID property is requested; a queued content is kept when its object UUID appears
      // as a key in the result, and the rest are dropped without being written.
      ImmutableMap<String, Dictionary> results = aos.getAll(typedUuids, new ObjectPropertyName[]{ObjectPropertyName.UUID});
      return rulePatchContents.stream()
          .filter(patchContent -> results.containsKey(patchContent.getObjectUuid()))
          .collect(Collectors.toList());
    }

	private void queuePatchContentForAosQuery(Map<String, Object> patchContentMap, String objectUuid, Long parentPatch){
      // The UUID is claimed before the lookup, so a later entry for it in the same patch is
      // deleted even if this object is not confirmed as an interface.
      addToOrCreateSet(interfaceUuidsPerParent, parentPatch, objectUuid);
      // Reuses the content's existing id, unlike the negative placeholder ids used for new rows,
      // and sets the interface type in advance; the copy is written only if the lookup keeps it.
      _PatchContent thisPatchContent = new _PatchContent()
          .setId((Long)patchContentMap.get(_PatchContent.ID_ALIAS))
          .setObjectUuid(objectUuid)
          .setParentPatch(parentPatch)
          .setTypeQname(Type.INTERFACE.getQNameAsString());
      rulePatchContents.add(thisPatchContent);
      typedUuids.add(new TypedUuid(IaType.INTERFACE, thisPatchContent.getObjectUuid()));
	}

	private Integer deleteHelper() {
      final List<Object> dbWrites = new ArrayList<>();
      // All pending ids go into one delete operation in a single write.
      dbWrites.add(ImmutableList.of("delete", ImmutableMap.of("ids", duplicateIdsToDelete)));
      client.write(dbWrites, ImmutableMap.of("branchId", branchId));
      return duplicateIdsToDelete.size();
	}

	/**
	 * Adds value to the set under key, creating the set on first use; a value already present is
	 * left as is.
	 */
	private static <K, V> void addToOrCreateSet(Map<K, Set<V>> mapToSet, K key, V value){
      Set<V> set = mapToSet.get(key);
      if (set != null){
        set.add(value);
	  } else {
        set = new HashSet<>();
        set.add(value);
        mapToSet.put(key, set);
	  }
	}
  }

  private UpdateInterfaceType(){}

}
