/*
 * Jackson target for the resume-parsing reply, read as data, then extractData, then two maps:
 * llmInfo keyed by field code and llmTableInfo keyed by table code, with each value taken from a
 * text member. Every class ignores unknown properties, so extra reply fields don't break
 * deserialisation, while absent members stay null and callers must check data, extractData and
 * both maps before use.
 */
package kd.tsc.tsrsc.common.util;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * @Description 简历AI解析结果，只映射读取的字段，其余字段忽略
 **/
@JsonIgnoreProperties(ignoreUnknown = true)
public class AiAnalysisResponse {
    public Data data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        public ExtractData extractData;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ExtractData {
        /** 基础信息：字段编码 -> 解析值 */
        public Map<String, List<LlmItem>> llmInfo;
        /** 附表：表编码 -> 行 */
        public Map<String, List<TableRow>> llmTableInfo;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LlmItem {
        public String text;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TableRow {
        /** 列编码 -> 单元格 */
        public Map<String, TableCell> cells;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TableCell {
        public String text;
    }
}
