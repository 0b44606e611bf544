/*
 * Part of the WeDesign server stand-in (see WeDesignServer): the art catalogue,
 * an Apache Lucene index of the data file's art records that the client's
 * Lucene filter (ArtSearchRequest.getLuceneFilter) is run against.
 */
package com.wedesign.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;

public class ArtCatalogue {

    /** The field of the directory: the root that getartrootdir hands out. */
    public static final String ROOT_DIR = "directory:";

    private final Directory index = new ByteBuffersDirectory();
    private final StandardAnalyzer analyzer = new StandardAnalyzer();
    private final JSONArray records;

    public ArtCatalogue(JSONArray records) throws Exception {
        this.records = records;
        try (IndexWriter writer = new IndexWriter(index, new IndexWriterConfig(analyzer))) {
            for (int i = 0; i < records.size(); i++) {
                JSONObject art = records.getJSONObject(i);
                Document doc = new Document();
                doc.add(new StringField("record", String.valueOf(i), Field.Store.YES));
                doc.add(new StringField("inactive", String.valueOf(art.optBoolean("inactive", false)), Field.Store.NO));
                doc.add(new StringField("advertiser", art.getString("advertiser").toLowerCase(Locale.ENGLISH), Field.Store.NO));
                doc.add(new StringField("directory", art.getString("directory").toLowerCase(Locale.ENGLISH), Field.Store.NO));
                doc.add(new TextField("words", art.getString("filename").replaceAll("[^A-Za-z0-9]", " "), Field.Store.NO));
                writer.addDocument(doc);
            }
        }
    }

    /** The catalogue's directories, each once, in the order of the records. */
    public List<String> getDirectories() {
        List<String> dirs = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            String dir = records.getJSONObject(i).getString("directory");
            if (!dirs.contains(dir)) {
                dirs.add(dir);
            }
        }
        return dirs;
    }

    /** The art records that a Lucene query selects. */
    public List<JSONObject> search(String luceneFilter) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        try (DirectoryReader reader = DirectoryReader.open(index)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            QueryParser parser = new QueryParser("words", analyzer);
            for (ScoreDoc hit : searcher.search(parser.parse(luceneFilter), Math.max(1, records.size())).scoreDocs) {
                found.add(records.getJSONObject(Integer.parseInt(searcher.storedFields().document(hit.doc).get("record"))));
            }
        }
        return found;
    }

    public JSONObject getByUid(String uid) {
        for (int i = 0; i < records.size(); i++) {
            if (records.getJSONObject(i).getString("uid").equals(uid)) {
                return records.getJSONObject(i);
            }
        }
        return null;
    }
}
