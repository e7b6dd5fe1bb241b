// Stand-in for WorldAPI's player reference (a plug-in serving expansions over a web API): a record, read as who.uuid and who.uuid().
package com.rennefen.worldapi.expansion.v2;

public record PlayerRef(java.util.UUID uuid, String name) {}
