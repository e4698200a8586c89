/*
 * Empty Lombok-annotated class that declares no fields.
 */
package org.talnolin.infos;

import lombok.Data;

@Data
public class TrxHeader {}
