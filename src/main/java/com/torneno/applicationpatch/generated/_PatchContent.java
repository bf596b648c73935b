/*
 * Represents one entry of a patch in ADS (an object UUID, its type qualified name and the id of
 * its parent patch) as an ordered map keyed by the attributes' AttrRef values. Typed getters and
 * chainable setters read and write that map, and the migrations build instances this way to create
 * contents or to retype them. PatchContentProjectionBuilder chooses which attributes a
 * _PatchContent query returns, under alias keys equal to the *_ALIAS constants, and can nest a
 * _Patch projection through parentPatch.
 */
package com.torneno.applicationpatch.generated;

import com.appian.data.client.Query;
import com.appian.data.schema.ProjectionBuilder;
import com.appian.data.schema._IsEntity;
import com.torneno.types.ads.AttrRef;
import com.torneno.types.ads.ViewRef;

import java.util.LinkedHashMap;

public final class _PatchContent extends LinkedHashMap<String, Object> implements _IsEntity {

    /**
     * int64
     */
    public static final AttrRef ID = AttrRef.of("00001001-FFFF-4FFF-8FFF-FFFFFFFFFFFF");
    /**
     * ID and UUID use the same AttrRef values as _Patch.ID and _Patch.UUID.
     */
    public static final String ID_ALIAS = "id";

    /**
     * string
     */
    public static final AttrRef OBJECT_UUID = AttrRef.of("D79DB63C-A2A6-4DCD-8E2B-633ED248ADAB");
    public static final String OBJECT_UUID_ALIAS = "objectUuid";

    /**
     * id of the parent _Patch
     */
    public static final AttrRef PARENT_PATCH = AttrRef.of("2EDC04B3-AA94-47AD-8488-467B2295A094");
    /**
     * Holds the parent patch's id; ReimportPatches puts a negative placeholder here that equals
     * its patch's placeholder in the same batch.
     */
    public static final String PARENT_PATCH_ALIAS = "parentPatch";

    /**
     * string
     */
    public static final AttrRef TYPE_QNAME = AttrRef.of("07B85376-40B7-44C9-8C6C-DF5EA5451187");
    /**
     * Rows from a typeQname() projection are keyed by this alias, and UpdateInterfaceType reads
     * the type through it.
     */
    public static final String TYPE_QNAME_ALIAS = "typeQname";

    /**
     * string
     */
    public static final AttrRef UUID = AttrRef.of("00001002-FFFF-4FFF-8FFF-FFFFFFFFFFFF");
    public static final String UUID_ALIAS = "uuid";

    /**
     * ViewRef: _PatchContent
     */
    public static final ViewRef _VIEW_REF = ViewRef.of("30089BCD-48AC-4E67-90BE-3C8254CB6C8F");

    /**
     * As in _Patch, getters cast without checking, so a missing attribute gives null and a value
     * of another type fails at the cast.
     */
    public Long getId() {
        return (Long) get(ID.getValue());
    }

    public _PatchContent setId(Long id) {
        put(ID.getValue(), id);
        return this;
    }

    public String getUuid() {
        return (String) get(UUID.getValue());
    }

    public _PatchContent setUuid(String uuid) {
        put(UUID.getValue(), uuid);
        return this;
    }

    public String getObjectUuid() {
        return (String) get(OBJECT_UUID.getValue());
    }

    public _PatchContent setObjectUuid(String objectUuid) {
        put(OBJECT_UUID.getValue(), objectUuid);
        return this;
    }

    public Long getParentPatch() {
        return (Long) get(PARENT_PATCH.getValue());
    }

    /**
     * Stores only the id; the parent patch is not loaded or checked here.
     */
    public _PatchContent setParentPatch(Long parentPatch) {
        put(PARENT_PATCH.getValue(), parentPatch);
        return this;
    }

    public String getTypeQname() {
        return (String) get(TYPE_QNAME.getValue());
    }

    /**
     * UpdateInterfaceType sets this to the interface type's qualified name before the object
     * lookup decides whether the copy is written.
     */
    public _PatchContent setTypeQname(String typeQname) {
        put(TYPE_QNAME.getValue(), typeQname);
        return this;
    }

    /**
     * Each call returns a fresh builder, since the constructor is private.
     */
    public static PatchContentProjectionBuilder projection() {
        return new PatchContentProjectionBuilder();
    }

    public final static class PatchContentProjectionBuilder
        extends ProjectionBuilder<_PatchContent>
    {

        private PatchContentProjectionBuilder() {
        }

        public _PatchContent.PatchContentProjectionBuilder id() {
            attrs.add("id", Query.Projection.target(ID));
            return this;
        }

        public _PatchContent.PatchContentProjectionBuilder objectUuid() {
            attrs.add("objectUuid", Query.Projection.target(OBJECT_UUID));
            return this;
        }

        /**
         * Returns the parent's id under the parentPatch alias.
         */
        public _PatchContent.PatchContentProjectionBuilder parentPatch() {
            attrs.add("parentPatch", Query.Projection.target(PARENT_PATCH));
            return this;
        }

        /**
         * Uses the same alias as the plain overload but returns the parent patch's projected
         * attributes in place of its id.
         */
        public _PatchContent.PatchContentProjectionBuilder parentPatch(ProjectionBuilder<_Patch> projectionBuilder) {
            attrs.add("parentPatch", Query.NestedQuery.target(PARENT_PATCH).projectAll(projectionBuilder.build()));
            return this;
        }

        public _PatchContent.PatchContentProjectionBuilder typeQname() {
            attrs.add("typeQname", Query.Projection.target(TYPE_QNAME));
            return this;
        }

        public _PatchContent.PatchContentProjectionBuilder uuid() {
            attrs.add("uuid", Query.Projection.target(UUID));
            return this;
        }

    }

}
