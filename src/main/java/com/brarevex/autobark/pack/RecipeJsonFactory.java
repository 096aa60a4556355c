/*
 * Builds the JSON for one cutting recipe. The input id is the only ingredient. The results are the
 * stripped id followed by tree bark, with the axe strip sound, and the recipe needs the axe_strip
 * tool action. For example, "mymod:oak_log" → "mymod:stripped_oak_log" gives ingredients [{item:
 * mymod:oak_log}] and result [{item: mymod:stripped_oak_log}, {item: farmersdelight:tree_bark}].
 */
package com.brarevex.autobark.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

public final class RecipeJsonFactory {
    private RecipeJsonFactory() {
    }

    public static JsonObject createCuttingRecipe(ResourceLocation inputBlockId, ResourceLocation strippedBlockId) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "farmersdelight:cutting");

        JsonArray ingredients = new JsonArray();
        JsonObject ingredient = new JsonObject();
        ingredient.addProperty("item", inputBlockId.toString());
        ingredients.add(ingredient);
        root.add("ingredients", ingredients);

        JsonArray results = new JsonArray();
        JsonObject stripped = new JsonObject();
        stripped.addProperty("item", strippedBlockId.toString());
        results.add(stripped);

        JsonObject bark = new JsonObject();
        bark.addProperty("item", "farmersdelight:tree_bark");
        results.add(bark);
        // "result" is an array, and the stripped item is its first element.
        root.add("result", results);

        root.addProperty("sound", "minecraft:item.axe.strip");

        JsonObject tool = new JsonObject();
        tool.addProperty("type", "farmersdelight:tool_action");
        tool.addProperty("action", "axe_strip");
        root.add("tool", tool);

        return root;
    }
}
