// Stand-in for the host application's API: named by property annotations for the host's editors.
package org.jkiss.dbeaver.model.impl;

public class DBObjectNameCaseTransformer {
}
