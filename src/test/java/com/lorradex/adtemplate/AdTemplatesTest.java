package com.lorradex.adtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdTemplatesTest {
  private final AdTemplates templates = new AdTemplates();

  @Test
  public void listedTypesHaveTheirOwnLayoutAndOthersTheDefault() {
    String mirrored = templates.getTemplate(null, 0, 4);
    String unlisted = templates.getTemplate(null, 0, 9);
    // A listed type and an unlisted one must give different text, or the fallback check below
    // would prove nothing.
    assertNotEquals(unlisted, mirrored);
    assertTrue(mirrored.contains("main_template"));
    // Type 2 is written out as the same text as the default layout.
    assertEquals(unlisted, templates.getTemplate(null, 1, 2));
    // A negative type counts as unlisted and gets the default layout.
    assertEquals(unlisted, templates.getTemplate(null, 0, -1));
  }
}
