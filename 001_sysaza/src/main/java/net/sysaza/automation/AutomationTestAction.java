/*
 * Holds one automated test action as a data-enabled record. Each field carries the data key given
 * in its @NwDataField annotation, and the action owns a list of AutomationTestStep objects.
 * Instances are filled either through the no-argument constructor plus setters or through the
 * four-argument constructor. equals and hashCode use the ten scalar fields and leave the step list
 * out, while toString prints the name, application, settings and the nested steps.
 */
package net.sysaza.automation;

import java.util.List;
import java.util.Objects;

import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class AutomationTestAction extends NwGenericObject
{
  /**
   * The same NWATTestActionNameHD key is what AutomationUtils filters on when it looks up an
   * imported action by name, so this value must match that lookup text.
   */
  @NwDataField(key = "NWATTestActionNameHD")
  private String actionName;

  @NwDataField(key = "ApplicationName")
  private String applicationName;

  @NwDataField(key = "AppSettingName")
  private String appSettings;

  @NwDataField(key = "NWATEnvironmentType")
  private String environmentType;

  @NwDataField(key = "Specification")
  private String specification;

  @NwDataField(key = "SystemGroup")
  private String systemGroup;

  @NwDataField(key = "ProductModule")
  private String productModule;

  @NwDataField(key = "TestArea")
  private String testArea;

  /**
   * Boxed Boolean, so review and importIncluded stay null until set, and equals compares them
   * null-safely through Objects.equals.
   */
  @NwDataField(key = "NWATReview")
  private Boolean review;

  @NwDataField(key = "NWATImportIncluded")
  private Boolean importIncluded;

  /**
   * Steps take part in toString but not in equals or hashCode.
   */
  @NwDataField(key = "NWATTestSteps")
  private List<AutomationTestStep> steps;

  public AutomationTestAction()
  {
  }

  /**
   * Sets only name, application, settings and steps, and leaves every other field null. The list
   * reference is stored as passed, so later changes to the caller's list are seen here.
   */
  public AutomationTestAction(
      final String actionName,
      final String applicationName,
      final String appSettings,
      final List<AutomationTestStep> steps) {
    this.actionName = actionName;
    this.applicationName = applicationName;
    this.appSettings = appSettings;
    this.steps = steps;
  }

  public String getActionName() {
    return actionName;
  }

  public void setActionName(final String actionName) {
    this.actionName = actionName;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(final String applicationName) {
    this.applicationName = applicationName;
  }

  public String getAppSettings() {
    return appSettings;
  }

  public void setAppSettings(final String appSettings) {
    this.appSettings = appSettings;
  }

  public String getSpecification() {
    return specification;
  }

  public void setSpecification(final String specification) {
    this.specification = specification;
  }

  public String getSystemGroup() {
    return systemGroup;
  }

  public void setSystemGroup(final String systemGroup) {
    this.systemGroup = systemGroup;
  }

  public String getProductModule() {
    return productModule;
  }

  public void setProductModule(final String productModule) {
    this.productModule = productModule;
  }

  public String getTestArea() {
    return testArea;
  }

  public void setTestArea(final String testArea) {
    this.testArea = testArea;
  }

  public Boolean getReview() {
    return review;
  }

  public void setReview(final Boolean review) {
    this.review = review;
  }

  public Boolean getImportIncluded() {
    return importIncluded;
  }

  public void setImportIncluded(final Boolean importIncluded) {
    this.importIncluded = importIncluded;
  }

  public List<AutomationTestStep> getSteps() {
    return steps;
  }

  /**
   * Stores the caller's list reference, so changes the caller makes to the list afterwards show up
   * in this action.
   */
  public void setSteps(final List<AutomationTestStep> steps) {
    this.steps = steps;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    AutomationTestAction that = (AutomationTestAction) o;
    // Null-safe comparison of the ten scalar fields. Two actions that differ only in their step
    // lists compare equal, which matters if actions are used as map keys or set members.
    return Objects.equals(actionName, that.actionName) &&
        Objects.equals(applicationName, that.applicationName) &&
        Objects.equals(appSettings, that.appSettings) &&
        Objects.equals(environmentType, that.environmentType) &&
        Objects.equals(specification, that.specification) &&
        Objects.equals(systemGroup, that.systemGroup) &&
        Objects.equals(productModule, that.productModule) &&
        Objects.equals(testArea, that.testArea) &&
        Objects.equals(review, that.review) &&
        Objects.equals(importIncluded, that.importIncluded);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal actions always produce equal hashes.
    return Objects.hash(
        actionName, applicationName, appSettings, environmentType,
        specification, systemGroup, productModule, testArea,
        review, importIncluded);
  }

  @Override
  public String toString() {
    // Each newline in the steps' text becomes a newline plus four spaces, so multi-line step
    // output stays indented under "steps:". For example, a list printing as "a\nb" appears as "
    // a\n    b". Only four of the fields are printed.
    return "AutomationTestAction{\n" +
        "  actionName='" + actionName + "',\n" +
        "  applicationName='" + applicationName + "',\n" +
        "  appSettings='" + appSettings + "',\n" +
        "  steps:\n" +
        "    " + (steps == null ? "null" : steps.toString().replace("\n", "\n    ")) + "\n" +
        '}';
  }
}
