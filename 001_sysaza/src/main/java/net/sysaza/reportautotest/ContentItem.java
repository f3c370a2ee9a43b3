package net.sysaza.reportautotest;

import java.util.Objects;
import java.util.Set;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Class to store content item details.
 */
@NwDataEnabled
public class ContentItem {
  @NwDataField(key = "contentItemId")
  private String contentItemId;

  @NwDataField(key = "sourceReportName")
  private String sourceReportName;

  @NwDataField(key = "jrsJsonPath")
  private String jrsJsonPath;

  @NwDataField(key = "calculation")
  private String calculation;

  @NwDataField(key = "reference")
  private String reference;

  @NwDataField(key = "contentType")
  private String contentType;

  @NwDataField(key = "group")
  private String group;

  @NwDataField(key = "band")
  private String band;

  @NwDataField(key = "value")
  private String value;

  @NwDataField(key = "page")
  private int page;

  @NwDataField(key = "width")
  private int width;

  @NwDataField(key = "height")
  private int height;

  @NwDataField(key = "x")
  private int x;

  @NwDataField(key = "y")
  private int y;

  /**
   * Static method to create a new Content Item from a DB Document
   *
   * @param contentItemDoc DB Document with item parameters
   * @return newly created Content Item
   * @throws NwSysDataUtilsException on command execution error
   */
  public static ContentItem fromDocument(Document contentItemDoc)
      throws NwSysDataUtilsException {
    // Fields are filled by their NwDataField keys, not by their Java names.
    return NwDataUtils.documentToObject(ContentItem.class, contentItemDoc);
  }

  /**
   * Method to determine if the contents of two Content Items match
   *
   * @param o       content item to compare
   * @param options set to indicate items to validate
   * @return true if the items match for the requested validation options
   */
  public boolean equals(final Object o, final Set<ReportAutoTestValidationOptions> options) {
    // The options decide which extra fields are compared. The identity, page, source, calculation,
    // type, group and band fields are always compared.
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final ContentItem that = (ContentItem) o;

    // Bypass validation for system created content items.
    if (bothStringsEqual(this.contentType, that.contentType, "system")) {
      // This is reached only when both types are exactly "system". In that case no other field is
      // compared, not even the page.
      return true;
    }

    // Validate the following regardless of options.
    boolean standardValidation = this.page == that.page
        && Objects.equals(this.contentItemId, that.contentItemId)
        && Objects.equals(this.sourceReportName, that.sourceReportName)
        && Objects.equals(this.calculation, that.calculation)
        && Objects.equals(this.contentType, that.contentType)
        && Objects.equals(this.group, that.group)
        && Objects.equals(this.band, that.band);

    // Validate model values if MODEL is in the options
    boolean model = true;
    if (options.contains(ReportAutoTestValidationOptions.MODEL)) {
      // MODEL alone does not decide the value check for fieldLabel items. The LABEL branch below
      // replaces this result for them.
      model = Objects.equals(this.value, that.value);
    }

    // Validate position if POSITIONAL is in the options
    boolean positional = true;
    if (options.contains(ReportAutoTestValidationOptions.POSITIONAL)) {
      // Position is compared only under POSITIONAL. Without it, moved or resized items still
      // match.
      positional = this.width == that.width && this.height == that.height
          && this.x == that.x && this.y == that.y;
    }

    /*
     * Validate values if LABEL is in the options. This is similar in intent to MODEL, but takes
     * into account a special case for labels.
     */
    if (options.contains(ReportAutoTestValidationOptions.LABEL)) {
      // Default to MODEL validation unless calculation is fieldLabel
      if (bothStringsEqual(this.calculation, that.calculation, "fieldLabel")) {
        // Under LABEL, fieldLabel items on both sides compare their values even when MODEL is
        // absent. Other items keep the MODEL result.
        model = Objects.equals(this.value, that.value);
      }
    } else {
      // Skip if calculation is fieldLabel, validate otherwise.
      if (bothStringsEqual(this.calculation, that.calculation, "fieldLabel")) {
        // Without LABEL, fieldLabel items match regardless of value, even when MODEL is set.
        model = true;
      }
    }

    // jrsJsonPath and reference are never compared under any option.
    return standardValidation && model && positional;
  }

  @Override
  public boolean equals(final Object o) {
    // Every option is applied, so value, position and fieldLabel values are all compared.
    return this.equals(o, Set.of(ReportAutoTestValidationOptions.values()));
  }

  @Override
  public int hashCode() {
    if ("system".equals(contentType)) {
      return Objects.hash(contentType);
    }
    return Objects.hash(contentItemId, sourceReportName, calculation,
        contentType, group, band, value, page, width, height, x, y);
  }

  /**
   * This is true only when value is non-null, both strings are non-empty, and both equal value
   * exactly, case included. For example, ("fieldLabel", "fieldLabel", "fieldLabel") gives true,
   * while a null or "" on either side gives false.
   */
  private static boolean bothStringsEqual(String str1, String str2, String value) {
    return value != null && StringUtils.isNotEmpty(str1) && StringUtils.isNotEmpty(str2)
        && value.equals(str1) && str1.equals(str2);
  }

  public String getContentItemId() {
    return contentItemId;
  }

  public String getSourceReportName() {
    return sourceReportName;
  }

  public String getJrsJsonPath() {
    return jrsJsonPath;
  }

  public String getCalculation() {
    return calculation;
  }

  public String getReference() {
    return reference;
  }

  public String getContentType() {
    return contentType;
  }

  public String getGroup() {
    return group;
  }

  public String getBand() {
    return band;
  }

  public String getValue() {
    return value;
  }

  public int getPage() {
    return page;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }
}
