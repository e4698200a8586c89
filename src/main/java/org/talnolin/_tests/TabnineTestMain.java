/*
 * Loads transaction layouts before running tests. init fills the static mapTrxInfo from each
 * "trx_*.json" file in the classpath folder json03, keyed by TrxInfo code, and main calls init
 * before test01. test01 only prints CurrentInfo and does not read the map.
 */
package org.talnolin._tests;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.core.io.ClassPathResource;
import org.talnolin.trx.TrxInfo;
import org.talnolin.utils.CurrentInfo;

public class TabnineTestMain {

    private static final String filePath = "json03";

    public static void main(String[] args) throws Exception {
        
        System.out.println(">>>>> " + CurrentInfo.get());

        init();

        if (Boolean.TRUE) { test01(); }
        
    }

    private static ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Filled only by initTrxInfo, so it is empty until init has run.
     */
    private static Map<String, TrxInfo> mapTrxInfo = new HashMap<>();

    private static void test01() throws Exception {
        System.out.println(">>>>> " + CurrentInfo.get());
        
    }


    private static void init() throws Exception { initTrxInfo(); }
    

    private static void initTrxInfo() throws Exception {
        ClassPathResource resource = new ClassPathResource(filePath);
        List<Path> lstFiles;
        try (Stream<Path> files = Files.list(Paths.get(resource.getURI()))) {
            lstFiles = files
            .filter(p -> p.getFileName().toString().startsWith("trx_"))
            .filter(p -> p.getFileName().toString().endsWith(".json"))
            .sorted()
            .collect(Collectors.toList());
        }
        if (Boolean.TRUE) { lstFiles.forEach(p -> System.out.println(">>> " + p.toFile().getPath())); }
        // Files are read in sorted path order, so a later file with the same code replaces an
        // earlier one. A file that fails to parse is silently left out of the map.
        lstFiles.forEach(p -> {
            try {
                File file = new File(p.toFile().getPath());
                if (Boolean.TRUE) { System.out.println(">>> " + file.getPath()); }
                TrxInfo trxInfo = objectMapper.readValue(file, TrxInfo.class);
                mapTrxInfo.put(trxInfo.getCode(), trxInfo);
            } catch (Exception e) {}
        });
    }

}
