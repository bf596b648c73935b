/*
 * Represents a patch entity in ADS as an ordered map whose keys come from its attributes' AttrRef
 * values, with typed getters and chainable setters over that map. Each attribute has an AttrRef
 * that identifies it in the schema and an alias string that names it in query projections and
 * result rows. PatchProjectionBuilder adds alias-to-target entries to its inherited attrs so that
 * a query returns only the chosen attributes, and contents can nest a _PatchContent projection to
 * fetch a patch's contents in the same query.
 */
package com.torneno.applicationpatch.generated;

import com.appian.data.client.Query;
import com.appian.data.schema.ProjectionBuilder;
import com.appian.data.schema._IsEntity;
import com.torneno.types.ads.AttrRef;
import com.torneno.types.ads.ViewRef;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Entries are stored under each AttrRef's getValue(), not under the alias, so rows returned by a
 * projection are read with the *_ALIAS keys, as the migrations do.
 */
public final class _Patch extends LinkedHashMap<String, Object> implements _IsEntity {

    /**
     * string
     */
    public static final AttrRef APP_UUID = AttrRef.of("87F3760F-5641-4AE4-B247-8B6EB13B5F18");
    /**
     * Each alias equals the name passed to attrs.add in the projection builder, because result
     * rows are keyed by that name.
     */
    public static final String APP_UUID_ALIAS = "appUuid";

    /**
     * list of _PatchContent ids
     */
    public static final AttrRef CONTENTS = AttrRef.of("484E6240-81DD-4785-A0D0-FFE23645C81B");
    /**
     * The stored value is a list of content ids; getting the contents themselves needs the nested
     * projection.
     */
    public static final String CONTENTS_ALIAS = "contents";

    /**
     * int64
     */
    public static final AttrRef ID = AttrRef.of("00001001-FFFF-4FFF-8FFF-FFFFFFFFFFFF");
    /**
     * ID and UUID use the same AttrRef values as _PatchContent.ID and _PatchContent.UUID.
     */
    public static final String ID_ALIAS = "id";

    /**
     * string
     */
    public static final AttrRef OWNER_UUID = AttrRef.of("E3F18A02-C1DF-4A31-8011-DB575E18312F");
    public static final String OWNER_UUID_ALIAS = "ownerUuid";

    /**
     * string
     */
    public static final AttrRef UUID = AttrRef.of("00001002-FFFF-4FFF-8FFF-FFFFFFFFFFFF");
    public static final String UUID_ALIAS = "uuid";

    /**
     * ViewRef: _Patch
     */
    public static final ViewRef _VIEW_REF = ViewRef.of("122D6C1F-1AFE-4E9D-815B-ADC90147BA87");

    /**
     * Getters cast without checking: a missing attribute yields null, and a value of another type
     * fails with ClassCastException at the cast.
     */
    public Long getId() {
        return (Long) get(ID.getValue());
    }

    /**
     * Setters return this so calls chain, as in new _Patch().setId(-1L).setAppUuid(appUuid).
     */
    public _Patch setId(Long id) {
        put(ID.getValue(), id);
        return this;
    }

    public String getUuid() {
        return (String) get(UUID.getValue());
    }

    public _Patch setUuid(String uuid) {
        put(UUID.getValue(), uuid);
        return this;
    }

    public String getAppUuid() {
        return (String) get(APP_UUID.getValue());
    }

    public _Patch setAppUuid(String appUuid) {
        put(APP_UUID.getValue(), appUuid);
        return this;
    }

    /**
     * The unchecked cast does not check the list's elements; a wrong element type only fails when
     * that element is read as a Long.
     */
    public List<Long> getContents() {
        return (List<Long>) get(CONTENTS.getValue());
    }

    public _Patch setContents(List<Long> contents) {
        put(CONTENTS.getValue(), contents);
        return this;
    }

    public String getOwnerUuid() {
        return (String) get(OWNER_UUID.getValue());
    }

    public _Patch setOwnerUuid(String ownerUuid) {
        put(OWNER_UUID.getValue(), ownerUuid);
        return this;
    }

    /**
     * Each call returns a fresh builder, and the private constructor makes this the only way to
     * get one.
     */
    public static _Patch.PatchProjectionBuilder projection() {
        return new _Patch.PatchProjectionBuilder();
    }

    public final static class PatchProjectionBuilder
        extends ProjectionBuilder<_Patch>
    {

        private PatchProjectionBuilder() {
        }

        public _Patch.PatchProjectionBuilder appUuid() {
            attrs.add("appUuid", Query.Projection.target(APP_UUID));
            return this;
        }

        /**
         * Nests the given content projection under the contents alias, so each returned patch
         * carries content rows instead of bare ids.
         */
        public _Patch.PatchProjectionBuilder contents(ProjectionBuilder<_PatchContent> projectionBuilder) {
            attrs.add("contents", Query.NestedQuery.target(CONTENTS).projectAll(projectionBuilder.build()));
            return this;
        }

        public _Patch.PatchProjectionBuilder id() {
            attrs.add("id", Query.Projection.target(ID));
            return this;
        }

        public _Patch.PatchProjectionBuilder ownerUuid() {
            attrs.add("ownerUuid", Query.Projection.target(OWNER_UUID));
            return this;
        }

        public _Patch.PatchProjectionBuilder uuid() {
            attrs.add("uuid", Query.Projection.target(UUID));
            return this;
        }

    }

}
